/*
 * Places the mode chips in a wrapping row inside a lazy list item, with 16dp side padding and 8dp
 * gaps between chips, and may add a hint below them. All flags and the callback pass straight
 * through to ModeChips.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.app_selection

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.ModeSection(
    accent: Color,
    isFullVpn: Boolean,
    isReverse: Boolean,
    onModeSelected: (Boolean) -> Unit,
    isSelectionEnabled: Boolean,
) {
  FlowRow(modifier = Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    ModeChips(accent = accent, isFullVpn = isFullVpn, onModeSelected = onModeSelected, isSelectionEnabled = isSelectionEnabled, isReverse = isReverse)
  }
  
  // The hint appears only when isFullVpn is false and isReverse is true; the other three
  // combinations show just the chips. Its bottom padding supplies the only bottom spacing in this
  // section.
  if (!isFullVpn && isReverse) {
    Text(text = stringResource(net.welvilin.vpn.ng.R.string.apps_exclude_hint), modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 12.dp), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
  }
}
