package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.parts

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.VpnKey
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import net.welvilin.vpn.ng.R

internal object UiMainDashboardSnapshotPartVpnModeDropdownSlots {
    internal val label: @Composable () -> Unit = {
        Text(text = stringResource(R.string.vpn_mode))
    }
    /**
     * The contentDescription reuses vpn_mode, the same string label displays, so the icon and
     * the label read alike to accessibility services.
     */
    internal val leadingIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.VpnKey,
            contentDescription = stringResource(R.string.vpn_mode),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
    internal val supportingText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.vpn_mode_desc))
    }
    /**
     * Medium weight sets this title apart from the bodySmall text in reverseSelectionSupportingText.
     */
    internal val reverseSelectionHeadline: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.setting_reverse_selection),
            fontWeight = FontWeight.Medium
        )
    }
    internal val reverseSelectionSupportingText: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.per_app_reverse_desc),
            style = MaterialTheme.typography.bodySmall
        )
    }
}
