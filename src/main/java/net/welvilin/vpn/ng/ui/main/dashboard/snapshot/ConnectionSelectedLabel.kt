/*
 * Shows the localized connection-selected text as one small label line, tinted with the accent
 * color the caller passes in.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import net.welvilin.vpn.ng.R

@Composable
internal fun ConnectionSelectedLabel(
    accent: Color,
) {
    // Overflow is left at its default, so text longer than one line is clipped rather than
    // wrapped.
    Text(
        text = stringResource(R.string.connection_selected),
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp),
        color = accent,
        maxLines = 1,
        style = MaterialTheme.typography.labelSmall,
    )
}
