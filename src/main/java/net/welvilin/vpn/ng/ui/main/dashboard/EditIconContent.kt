package net.welvilin.vpn.ng.ui.main.dashboard

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.welvilin.vpn.ng.R

/**
 * Edit icon of a snapshot, dimmed while the VPN is connected.
 *
 * @param isVpnConnected Whether the VPN is currently connected
 */
@Composable
internal fun EditIconContent(
    isVpnConnected: Boolean,
) {
    // The 0.38 alpha is Material's disabled-content opacity. This only changes how the icon looks;
    // nothing here stops a click while the VPN is connected.
    Icon(
        imageVector = Icons.Filled.Edit,
        contentDescription = stringResource(id = R.string.edit),
        tint = if (isVpnConnected)
            MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
        else
            MaterialTheme.colorScheme.onSurface
    )
}
