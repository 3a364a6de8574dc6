/*
 * Shows a single navigation row for latency tuning. Its summary combines the protocol label and
 * the RTT check interval, and taps are forwarded to onRttSettingsRequested.
 */
package net.welvilin.vpn.ng.ui.main.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.serializable.SerializableRttSettings

/** Renders the RTT tuning navigation entry. */
@Composable
internal fun ColumnScope.SettingsSectionLatency(
    accent: Color,
    protocolLabel: String,
    rttSettings: SerializableRttSettings,
    onRttSettingsRequested: () -> Unit,
) {
    // The summary resource is formatted with protocolLabel first and rttCheckIntervalSeconds
    // second, so its placeholders must follow that order. For example, an interval of 30 fills the
    // second slot with 30. No other RTT field is read here.
    SettingsNavigationRow(
        icon = Icons.Outlined.Timer,
        title = stringResource(R.string.settings_latency_title,),
        description = stringResource(
            R.string.settings_latency_summary,
            protocolLabel,
            rttSettings.rttCheckIntervalSeconds,
        ),
        accent = accent,
        onClick = onRttSettingsRequested,
    )
}
