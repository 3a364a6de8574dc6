@file:Suppress("ktlint:standard:class-naming")

package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.parts

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.welvilin.vpn.ng.R

internal object `ComposableSingletons$UiMainDashboardSnapshotPartMtuInputFieldKt` {
    internal val lambda_1: @Composable () -> Unit = {
        Text(text = stringResource(R.string.setting_mtu_label))
    }
    /**
     * The icon's contentDescription reuses setting_mtu_label, so screen readers announce it with
     * the same words lambda_1 shows. Changing that string changes both.
     */
    internal val lambda_2: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Speed,
            contentDescription = stringResource(R.string.setting_mtu_label),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
    internal val lambda_3: @Composable () -> Unit = {
        Text(text = stringResource(R.string.mtu_desc))
    }
}
