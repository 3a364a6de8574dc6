/*
 * Holds the two composable slots for the connection protocol dropdown, the label and the
 * supporting text, each showing one localized string resource as Text.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.parts

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.welvilin.vpn.ng.R

internal object UiMainDashboardSnapshotPartConnectionProtocolDropdownSlots {
    /**
     * Each slot is stored in a val, so every caller gets the same lambda instance instead of a new
     * one.
     */
    internal val label: @Composable () -> Unit = {
        Text(text = stringResource(R.string.setting_connection_protocol_label))
    }
    internal val supportingText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.connection_protocol_desc))
    }
}
