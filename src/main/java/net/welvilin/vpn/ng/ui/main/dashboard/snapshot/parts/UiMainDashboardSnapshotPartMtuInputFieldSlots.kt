/*
 * Holds the MTU field's label, leading icon and supporting text as composable lambdas built once
 * in an object, so the field receives the same slot instances on every recomposition.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.parts

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.welvilin.vpn.ng.R

internal object UiMainDashboardSnapshotPartMtuInputFieldSlots {
    /**
     * stringResource runs each time the slot composes, so the label follows the current locale.
     */
    internal val label: @Composable () -> Unit = {
        Text(text = stringResource(R.string.setting_mtu_label))
    }
    /**
     * The icon's contentDescription reuses setting_mtu_label, so screen readers announce it with
     * the same words label shows. Changing that string changes both.
     */
    internal val leadingIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Speed,
            contentDescription = stringResource(R.string.setting_mtu_label),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
    /**
     * mtu_desc is only displayed; nothing here checks the typed value.
     */
    internal val supportingText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.mtu_desc))
    }
}
