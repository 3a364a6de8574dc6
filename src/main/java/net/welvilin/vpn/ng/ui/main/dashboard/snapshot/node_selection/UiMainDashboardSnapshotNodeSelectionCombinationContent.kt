/*
 * Renders a read-only summary card of the current node choice: a header, the node mode, the
 * primary node, then a secondary-node row only when isAdvancedOrMultiPath is true and a
 * destination-hint row only when shouldShowDestinationHint is true. It reads each MutableState's
 * value but never writes to it, so the card only reflects choices made elsewhere. Every row goes
 * through the private helper, which passes the label and value to the shared config item. The
 * helper adds a latency suffix only when it receives node info, and only the primary-node row
 * passes it.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Route
import androidx.compose.material.icons.outlined.CloudQueue
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.serializable.SerializableDestinationHint
import net.welvilin.vpn.ng.serializable.SerializableStaticNodeInfo
import net.welvilin.vpn.ng.ui.main.dashboard.snapshot.parts.UiMainDashboardSnapshotCommonNodeConfigItem

/**
 * The node rows show each node's location field rather than the whole node object.
 */
@Composable
internal fun UiMainDashboardSnapshotNodeSelectionCombinationContent(isAdvancedOrMultiPath: Boolean, shouldShowDestinationHint: Boolean, selectedNodeMode: MutableState<String>, selectedPrimaryServer: MutableState<SerializableStaticNodeInfo>, selectedSecondaryServer: MutableState<SerializableStaticNodeInfo>, destinationHint: MutableState<SerializableDestinationHint>, ) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
    ) {
        Row(
            modifier = Modifier.padding(bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null contentDescription leaves the icon out of accessibility announcements, so
            // screen readers read only the title text beside it.
            Icon(
                imageVector = Icons.Default.Info,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = MaterialTheme.colorScheme.primary
            )
            Spacer(modifier = Modifier.width(16.dp))
            Text(
                text = stringResource(R.string.current_settings),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold
            )
        }
        
        // The mode string is shown exactly as stored, with no localisation or mapping.
        UiMainDashboardSnapshotNodeSelectionCombinationConfigItem(
            icon = Icons.Default.Route,
            title = stringResource(R.string.node_mode),
            value = selectedNodeMode.value
        )
        
        Spacer(modifier = Modifier.height(8.dp))
        
        // In advanced or multi-path mode this row is titled as the primary node because a
        // secondary row follows it; otherwise it uses the general nodes title. This is the only
        // row that passes serverInfo. A measured average of 42.7 therefore shows as "location · 42
        // ms", since toInt drops the fraction, and with no measured ping only the location
        // appears.
        UiMainDashboardSnapshotNodeSelectionCombinationConfigItem(
            icon = Icons.Outlined.CloudQueue,
            title = if (isAdvancedOrMultiPath) stringResource(R.string.welvilin_primary_node)
                   else stringResource(R.string.welvilin_nodes),
            value = selectedPrimaryServer.value.location,
            serverInfo = selectedPrimaryServer.value
        )
        
        if (isAdvancedOrMultiPath) {
            Spacer(modifier = Modifier.height(8.dp))
            // No serverInfo is passed here, so the secondary node never shows a latency, even when
            // one has been measured.
            UiMainDashboardSnapshotNodeSelectionCombinationConfigItem(
                icon = Icons.Outlined.Storage,
                title = stringResource(R.string.welvilin_secondary_node),
                value = selectedSecondaryServer.value.location
            )
        }
        
        if (shouldShowDestinationHint) {
            Spacer(modifier = Modifier.height(8.dp))
            UiMainDashboardSnapshotNodeSelectionCombinationConfigItem(
                icon = Icons.Outlined.LocationOn,
                title = stringResource(R.string.destination_hint),
                // The "Unknown" placeholder location is shown localized
                value = if (destinationHint.value.location == "Unknown") {
                    stringResource(R.string.unknown)
                } else {
                    destinationHint.value.location
                }
            )
        }
    }
}

/**
 * One labelled row of the summary, as the connection editor shows it. With serverInfo, a measured
 * latency follows the value.
 */
@Composable
private fun UiMainDashboardSnapshotNodeSelectionCombinationConfigItem(
    icon: ImageVector,
    title: String,
    value: String,
    serverInfo: SerializableStaticNodeInfo? = null,
) = UiMainDashboardSnapshotCommonNodeConfigItem(
    icon = icon,
    labelText = title,
    valueText = if (serverInfo != null && serverInfo.hasMeasuredPing) "$value \u00b7 ${serverInfo.rttAvg.toInt()} ms" else value,
)
