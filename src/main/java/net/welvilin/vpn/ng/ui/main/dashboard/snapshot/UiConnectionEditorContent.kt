/*
 * Lays out the connection editor as a scrolling form above a pinned save button. The form shows
 * connectionState, the candidate snapshot it is given, and reads the view model's uiState only to
 * get the packet-capture setting. Name edits go back through onNameUpdateSuggested as a transform
 * on the snapshot. The server, destination, app and route rows call the picker callbacks they are
 * given. The shared part composables get the view model and empty change callbacks. The
 * secondary-server and destination rows appear only for snapshots whose mode uses them. The save
 * button's label depends on whether the VPN is active.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig
import net.welvilin.vpn.ng.serializable.SerializableSnapshotNodeMode
import net.welvilin.vpn.ng.serializable.SerializableSnapshotVpnMode
import net.welvilin.vpn.ng.serializable.SerializableStaticNodeInfo
import net.welvilin.vpn.ng.serializable.supportsDestination
import net.welvilin.vpn.ng.serializable.usesSecondaryServer
import net.welvilin.vpn.ng.tunnel.PacketCapture
import net.welvilin.vpn.ng.ui.main.dashboard.ConnectionSettingRow
import net.welvilin.vpn.ng.ui.main.dashboard.UiSelectedAppsSummary
import net.welvilin.vpn.ng.ui.main.dashboard.snapshot.parts.UiMainDashboardSnapshotPartVpnModeDropdownSlots
import net.welvilin.vpn.ng.ui.main.dashboard.snapshot.parts.PerAppReverseModeSwitch
import net.welvilin.vpn.ng.ui.main.dashboard.snapshot.parts.UiMainDashboardSnapshotPartModeAndNodeGroup
import net.welvilin.vpn.ng.ui.main.dashboard.snapshot.parts.UiMainDashboardSnapshotPartAdvancedOptions
import net.welvilin.vpn.ng.ui.main.dashboard.snapshot.parts.UiMainDashboardSnapshotPartConnectionProtocolDropdown
import net.welvilin.vpn.ng.ui.main.dashboard.snapshot.parts.UiMainDashboardSnapshotPartMtuInputField
import net.welvilin.vpn.ng.ui.main.dashboard.snapshot.parts.VpnModeDropdownContent
import net.welvilin.vpn.ng.ui.main.dashboard.snapshot.parts.VpnModeDropdownTrailingIcon
import net.welvilin.vpn.ng.ui_model.UiModelAppView

/**
 * Protocols the tunnel maps to a server port; "AUTO" lets it detect one.
 */
private val connectionProtocols = listOf(
    "AUTO", "UDP", "UDP_P500", "UDP_P10006", "UDP_DNS", "TCP", "TCP_P1723", "TCP_HTTPS", "TCP_P10006",
)

/**
 * Body of the connection editor. It shows [connectionState], the candidate snapshot; the parts
 * write their changes straight into the candidate, the name goes through [onNameUpdateSuggested],
 * and server, destination, app and route choices open their pickers.
 */
@Composable
internal fun UiConnectionEditorContent(
    viewModel: UiModelAppView,
    navController: NavHostController,
    connectionState: SerializableSnapshotConfig,
    isEditable: Boolean,
    isMetering: Boolean,
    vpnIsActive: Boolean,
    restrictSecondaryNode: Boolean,
    errorMessage: String?,
    onNameUpdateSuggested: ((SerializableSnapshotConfig) -> SerializableSnapshotConfig) -> Unit,
    onPrimaryNodeSelect: () -> Unit,
    onSecondaryNodeSelect: () -> Unit,
    onDstHintSelect: () -> Unit,
    onProtectedAppSelect: () -> Unit,
    onPathPlanSelect: () -> Unit,
    onSaveRequested: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // uiState serves here only to decide whether the advanced options show packet dump as on.
    val uiState by viewModel.uiState.collectAsState()
    // perApp decides both the text shown in the VPN mode picker and whether the app rows appear.
    val perApp = connectionState.vpnMode == SerializableSnapshotVpnMode.SERIALIZABLE_SNAPSHOT_VPN_MODE_PER_APP_VPN

    Column(modifier = modifier.fillMaxSize()) {
        // weight(1f) gives the scrolling column all the height the save bar leaves. verticalScroll
        // comes before padding, so the padding scrolls along with the content.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // An indeterminate bar shows while isMetering is true.
            if (isMetering) LinearProgressIndicator(Modifier.fillMaxWidth())
            // The error line appears only when errorMessage is not null.
            errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }

            // The field shows connectionState.name and sends each edit back as a copy transform,
            // not as a plain value. The caller applies that transform to its own candidate. New
            // text appears in the field only once the caller passes an updated connectionState.
            OutlinedTextField(
                value = connectionState.name,
                onValueChange = { name -> onNameUpdateSuggested { it.copy(name = name) } },
                modifier = Modifier.fillMaxWidth(),
                enabled = isEditable,
                label = { Text(stringResource(R.string.snapshot_name)) },
                supportingText = { Text(stringResource(R.string.snapshot_name_desc)) },
                singleLine = true,
            )

            // The picker shows the current mode and passes the view model on to the shared
            // dropdown parts.
            EditorVpnModeDropdown(viewModel, perApp)
            if (perApp) {
                // The value is empty because the content slot shows the summary of selected apps
                // instead.
                ConnectionSettingRow(
                    label = stringResource(R.string.snapshot_selected_apps_label),
                    value = "",
                    enabled = isEditable,
                    content = { UiSelectedAppsSummary(connectionState) },
                    onClick = onProtectedAppSelect,
                )
                // PerAppReverseModeSwitch returns a composable, which the trailing slot calls
                // right away with ().
                ListItem(
                    headlineContent = UiMainDashboardSnapshotPartVpnModeDropdownSlots.reverseSelectionHeadline,
                    supportingContent = UiMainDashboardSnapshotPartVpnModeDropdownSlots.reverseSelectionSupportingText,
                    trailingContent = { PerAppReverseModeSwitch(connectionState.perAppReverseSelection, {}, viewModel)() },
                )
            }

            // The dropdown maps its entries back to modes by these same texts.
            UiMainDashboardSnapshotPartModeAndNodeGroup(
                selectedNodeMode = stringResource(
                    when (connectionState.nodeMode) {
                        // This when has no else branch and covers all four node modes. A new mode
                        // therefore needs a branch here too, in addition to the ones in
                        // ServerRoleResources.
                        SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_BASIC -> R.string.node_mode_basic
                        SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_SIMPLE_FEC -> R.string.node_mode_simple_fec
                        SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_ADVANCED -> R.string.node_mode_advanced
                        SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_MULTI_PATH -> R.string.node_mode_multi_path
                    }
                ),
                onRelayModeSelected = {},
                selectedServerName = connectionState.selectedPrimaryServer.location,
                onServerSelected = {},
                viewModel = viewModel,
                navController = navController,
            )
            // The label depends on the node mode. Example: a multipath snapshot shows
            // editor_via_server here, while basic and simple FEC snapshots show
            // snapshot_server_label.
            ConnectionSettingRow(
                label = stringResource(serverRoleTitleResource(connectionState.nodeMode, secondary = false)),
                value = serverName(connectionState.selectedPrimaryServer),
                enabled = isEditable,
                onClick = onPrimaryNodeSelect,
            )
            // The secondary row exists only when the snapshot uses a second server.
            // restrictSecondaryNode keeps the row visible but disables it.
            if (connectionState.usesSecondaryServer) {
                ConnectionSettingRow(
                    label = stringResource(serverRoleTitleResource(connectionState.nodeMode, secondary = true)),
                    value = serverName(connectionState.selectedSecondaryServer),
                    enabled = isEditable && !restrictSecondaryNode,
                    onClick = onSecondaryNodeSelect,
                )
            }
            // The destination row uses the hint's location. A missing hint, or the location
            // "Unknown", shows the prompt to choose a destination instead.
            if (connectionState.supportsDestination) {
                ConnectionSettingRow(
                    label = stringResource(R.string.editor_destination),
                    value = connectionState.destinationHint?.location?.takeIf { it != "Unknown" }
                        ?: stringResource(R.string.editor_choose_destination),
                    enabled = isEditable,
                    onClick = onDstHintSelect,
                )
                // The recommended-path button has the same editable rule as the other rows and
                // only calls onPathPlanSelect.
                OutlinedButton(
                    onClick = onPathPlanSelect,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = isEditable,
                ) { Text(stringResource(R.string.editor_pick_recommended)) }
            }

            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
            // The dropdown offers the protocol list defined at the top of this file.
            UiMainDashboardSnapshotPartConnectionProtocolDropdown(
                selectedConnectionProtocol = connectionState.connectionProtocol,
                onConnectionProtocolSelected = {},
                connectionProtocols = connectionProtocols,
                viewModel = viewModel,
            )
            // The MTU is shown as text. This editor passes an empty change callback, and the part
            // gets the view model.
            UiMainDashboardSnapshotPartMtuInputField(
                mtuValue = connectionState.mtu.toString(),
                onMtuValueChange = {},
                viewModel = viewModel,
            )
            // Packet dump shows as on for every capture setting other than OFF.
            UiMainDashboardSnapshotPartAdvancedOptions(
                packetDumpMode = uiState.vpnStatus.packetCapture != PacketCapture.OFF,
                onPacketDumpModeChange = {},
                viewModel = viewModel,
            )
        }
        // The shadow separates the fixed save bar from the form scrolling beneath it.
        Surface(shadowElevation = 3.dp) {
            // The label reads apply-and-reconnect while the VPN is active and plain save
            // otherwise. The button is disabled whenever the snapshot is not editable.
            Button(
                onClick = onSaveRequested,
                modifier = Modifier.fillMaxWidth().padding(16.dp).heightIn(min = 52.dp),
                enabled = isEditable,
            ) { Text(stringResource(if (vpnIsActive) R.string.workflow_apply_reconnect else R.string.save)) }
        }
    }
}

// "Auto" is the stored marker for an automatically chosen server.
@Composable
private fun serverName(server: SerializableStaticNodeInfo): String =
    if (server.location == "Auto") stringResource(R.string.automatic) else server.location

/**
 * VPN mode picker built from the VPN mode dropdown parts.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun EditorVpnModeDropdown(viewModel: UiModelAppView, perApp: Boolean) {
    // This expanded flag is shared by the field's icon, the menu and the menu content, so any of
    // them can open or close the menu.
    val expanded = remember { mutableStateOf(false) }
    // The texts are resolved once here and reused, so the field and the menu entries show the same
    // strings.
    val fullVpnText = stringResource(R.string.full_vpn)
    val perAppVpnText = stringResource(R.string.per_app_vpn)
    ExposedDropdownMenuBox(
        expanded = expanded.value,
        onExpandedChange = { expanded.value = it },
        modifier = Modifier.fillMaxWidth(),
    ) {
        // The read-only field, anchored with PrimaryNotEditable, opens the menu when tapped. It
        // shows the per-app text whenever perApp is true.
        OutlinedTextField(
            value = if (perApp) perAppVpnText else fullVpnText,
            onValueChange = {},
            modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable).fillMaxWidth(),
            readOnly = true,
            label = UiMainDashboardSnapshotPartVpnModeDropdownSlots.label,
            leadingIcon = UiMainDashboardSnapshotPartVpnModeDropdownSlots.leadingIcon,
            trailingIcon = { VpnModeDropdownTrailingIcon(expanded)() },
            supportingText = UiMainDashboardSnapshotPartVpnModeDropdownSlots.supportingText,
        )
        // ExposedDropdownMenu comes from the scope of the enclosing ExposedDropdownMenuBox, so it
        // is placed against the anchored field.
        ExposedDropdownMenu(
            expanded = expanded.value,
            onDismissRequest = { expanded.value = false },
        ) {
            // VpnModeDropdownContent builds the menu body from the two option texts, the per-app
            // text, the view model and the shared expanded state. with(...) { invoke() } runs that
            // body inside the menu's scope.
            with(VpnModeDropdownContent(listOf(fullVpnText, perAppVpnText), perAppVpnText, {}, viewModel, {}, expanded)) {
                invoke()
            }
        }
    }
}
