package net.welvilin.vpn.ng.ui.main.dashboard

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.welvilin.vpn.ng.R

/**
 * Delete icon of a snapshot, dimmed while the VPN is connected.
 *
 * @param isVpnConnected Whether the VPN is currently connected
 */
@Composable
internal fun DeleteIconContent(
    isVpnConnected: Boolean,
) {
    // Uses the same 0.38 dimming as the edit icon, but on the error color, so the delete icon
    // keeps its red hue even when dimmed.
    Icon(
        imageVector = Icons.Filled.DeleteOutline,
        contentDescription = stringResource(id = R.string.delete),
        tint = if (isVpnConnected)
            MaterialTheme.colorScheme.error.copy(alpha = 0.38f)
        else
            MaterialTheme.colorScheme.error
    )
}
