package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.parts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.ui_model.UiModelAppView

/**
 * The switch shows only packetDumpMode, so it moves only when the caller passes the new value back
 * in after onPacketDumpModeChange. Capture belongs to the tunnel, not to the snapshot, so a toggle
 * arms or disarms it for the next connection.
 */
@Composable
internal fun UiMainDashboardSnapshotPartAdvancedOptions(
    packetDumpMode: Boolean,
    onPacketDumpModeChange: (Boolean) -> Unit,
    viewModel: UiModelAppView,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        HorizontalDivider(
            modifier = Modifier.padding(vertical = 8.dp)
        )
        // The title's 8dp bottom padding adds to the Column's 8dp spacing, so there is a 16dp gap
        // before the list item.
        Text(
            text = stringResource(R.string.snapshot_advanced_options_title),
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(bottom = 8.dp)
        )
        // Each toggle makes two calls in this order: the caller's callback, then the view model's
        // packet capture request.
        ListItem(
            headlineContent = {
                Text(stringResource(R.string.snapshot_packet_dump_mode))
            },
            supportingContent = {
                Text(
                    text = stringResource(R.string.snapshot_packet_dump_mode_description),
                    style = MaterialTheme.typography.bodySmall
                )
            },
            modifier = Modifier.padding(
                horizontal = 0.dp,
                vertical = 0.dp
            ),
            trailingContent = {
                Switch(
                    checked = packetDumpMode,
                    onCheckedChange = { checked ->
                        onPacketDumpModeChange(checked)
                        viewModel.requestPacketCapture(checked)
                    }
                )
            }
        )
    }
}
