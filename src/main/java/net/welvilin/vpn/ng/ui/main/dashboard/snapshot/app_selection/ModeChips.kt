/*
 * Draws two filter chips for choosing the routing mode. Neither chip keeps a selection of its own:
 * the caller's isFullVpn marks exactly one of them as selected, and tapping a chip reports true or
 * false through onModeSelected. Both chips are disabled together when isSelectionEnabled is false.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.app_selection

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun FlowRowScope.ModeChips(
    accent: Color,
    isFullVpn: Boolean,
    onModeSelected: (Boolean) -> Unit,
    isSelectionEnabled: Boolean,
    isReverse: Boolean,
) {
  // When selected, the chip gets a 12% alpha accent background while its label keeps the full
  // accent colour.
  FilterChip(selected = isFullVpn, onClick = { onModeSelected(true) }, label = AppSelectionScreenComposables.fullVpnChipLabel, enabled = isSelectionEnabled, colors = FilterChipDefaults.filterChipColors(
      selectedContainerColor = accent.copy(alpha = 0.12f), 
      selectedLabelColor = accent))
  // Only this chip's label depends on isReverse; its callback always reports false.
  FilterChip(selected = !isFullVpn, onClick = { onModeSelected(false) }, label = { ModeChipLabel(isReverse) }, enabled = isSelectionEnabled, colors = FilterChipDefaults.filterChipColors(
      selectedContainerColor = accent.copy(alpha = 0.12f), 
      selectedLabelColor = accent))
}
