/*
 * Renders the dashboard snapshot section where the user picks a node mode and Welvilin servers: a
 * divider and title, a summary card, a mode dropdown and a button that opens server selection. The
 * group composable passes the caller's selected mode label and server name down to the summary
 * card and the dropdown. The card also reads the view model's candidate snapshot for the secondary
 * node and the destination hint. Picking a mode in the dropdown reports the localized label to the
 * caller and writes the matching SerializableSnapshotNodeMode into the candidate snapshot. Modes
 * are told apart only by their localized string labels, so every comparison here depends on the
 * same string resources.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.parts

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Route
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.serializable.SerializableDestinationHint
import net.welvilin.vpn.ng.serializable.SerializableSnapshotNodeMode
import net.welvilin.vpn.ng.ui_model.UiModelAppView

/**
 * Has no layout container of its own, so its divider, title, card, dropdown and button are placed
 * by whatever parent layout the caller composes it in.
 */
@Composable
fun UiMainDashboardSnapshotPartModeAndNodeGroup(
    selectedNodeMode: String,
    onRelayModeSelected: (String) -> Unit,
    selectedServerName: String,
    onServerSelected: (String) -> Unit,
    viewModel: UiModelAppView,
    navController: NavHostController
) {
    HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))

    Text(
        text = stringResource(R.string.snapshot_node_mode_and_welvilin_nodes_title),
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(bottom = 8.dp)
    )

    UiMainDashboardSnapshotPartNodeConfigSummary(
        viewModel = viewModel,
        selectedNodeMode = selectedNodeMode,
        selectedServerName = selectedServerName
    )

    // The dropdown both calls onRelayModeSelected and updates the view model's candidate snapshot,
    // so the caller's selectedNodeMode and the snapshot's nodeMode change in the same click.
    UiMainDashboardSnapshotCommonNodeModeDropdown(
        selectedNodeMode = selectedNodeMode,
        onRelayModeSelected = onRelayModeSelected,
        viewModel = viewModel
    )

    // Navigates by a route string, which must match a destination registered in the navigation
    // graph; Navigation throws if no destination matches it.
    OutlinedButton(
        onClick = {
            navController.navigate("DashboardSnapshotNodeSelectionCombination")
        },
        modifier = Modifier.fillMaxWidth(),
        content = UiMainDashboardSnapshotPartNodeModeDropdownSlots.selectServersButtonContent
    )
}

/**
 * Shows up to four rows: mode, primary node, an optional secondary node and an optional
 * destination hint. It only reads state and never writes to the view model.
 */
@Composable
fun UiMainDashboardSnapshotPartNodeConfigSummary(
    viewModel: UiModelAppView,
    selectedNodeMode: String,
    selectedServerName: String,
    modifier: Modifier = Modifier
) {
    // collectAsState recomposes this card whenever candidateSnapshot emits. The value may be null,
    // and the safe calls below then fall back to "Auto" and an unknown hint.
    val serializableSnapshotConfig = viewModel.candidateSnapshot.collectAsState().value

    val nodeModeAdvancedText = stringResource(R.string.node_mode_advanced)
    val nodeModeMultiPathText = stringResource(R.string.node_mode_multi_path)

    // Advanced layout covers both the advanced and the multi-path labels. Because it compares
    // against resource text, selectedNodeMode must be the localized label, as the dropdown
    // supplies. With the basic label, this is false and only one node row is shown.
    val isAdvancedMode = selectedNodeMode == nodeModeAdvancedText ||
                        selectedNodeMode == nodeModeMultiPathText

    // "Auto" is a literal marker in the data, not a localized word; it is only turned into
    // R.string.automatic for display below.
    val usedSecondaryNodeName = serializableSnapshotConfig?.selectedSecondaryServer?.location ?: "Auto"

    val destinationHintObject = serializableSnapshotConfig?.destinationHint
        ?: SerializableDestinationHint.createUnknown()

    val finalColdNodeName = if (selectedServerName.equals("Auto")) {
        stringResource(R.string.automatic)
    } else {
        selectedServerName
    }

    // In basic mode a secondary "Auto" does not affect the hint. With a named primary server and a
    // null snapshot, usedSecondaryNodeName is "Auto", but isAdvancedMode is false, so
    // showDestinationHint stays false.
    val finalSecondaryNodeName = if (usedSecondaryNodeName.equals("Auto")) {
        stringResource(R.string.automatic)
    } else {
        usedSecondaryNodeName
    }

    // The hint is shown whenever any node is picked automatically
    val showDestinationHint = selectedServerName.equals("Auto") ||
            (isAdvancedMode && usedSecondaryNodeName.equals("Auto"))

    val unknownText = stringResource(R.string.unknown)

    // Recomputed only when destinationHintObject changes. The literal "Unknown" in location marks
    // a missing hint, which createUnknown also yields when the snapshot is null, and it is
    // replaced by the localized unknown text.
    val destinationHintText = remember(destinationHintObject) {
            if (destinationHintObject.location != "Unknown") {
                destinationHintObject.location
            } else {
                unknownText
            }
    }

    // A half-transparent surfaceVariant container sets the summary apart from the dropdown and the
    // button below it.
    Card(
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = .5f)
        ),
        modifier = modifier
            .fillMaxWidth()
            .padding(bottom = 16.dp)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(bottom = 12.dp)
            ) {
                Icon(
                    imageVector = Icons.Outlined.Info,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = stringResource(R.string.summary),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
            }
            // Shows the raw mode label exactly as the caller holds it, with no mapping to the
            // serializable enum.
            UiMainDashboardSnapshotCommonNodeConfigItem(
                icon = Icons.Default.Route,
                labelText = stringResource(R.string.node_mode),
                valueText = selectedNodeMode
            )

            // In advanced layouts this row is labelled as the primary node because a secondary row
            // follows. Otherwise it is labelled as the Welvilin nodes in general.
            UiMainDashboardSnapshotCommonNodeConfigItem(
                icon = Icons.Outlined.Storage,
                labelText = if (isAdvancedMode)
                    stringResource(R.string.welvilin_primary_node)
                else 
                    stringResource(R.string.welvilin_nodes),
                valueText = finalColdNodeName
            )

            if (isAdvancedMode) {
                UiMainDashboardSnapshotCommonNodeConfigItem(
                    icon = Icons.Outlined.Storage,
                    labelText = stringResource(R.string.welvilin_secondary_node),
                    valueText = finalSecondaryNodeName
                )
            }

            if (showDestinationHint) {
                UiMainDashboardSnapshotCommonNodeConfigItem(
                    icon = Icons.Outlined.LocationOn,
                    labelText = stringResource(R.string.destination_hint),
                    valueText = destinationHintText
                )
            }
        }
    }
}

/**
 * Puts the icon and "label:" on one row and the value on a second line. The value is indented by
 * 26dp, which is the 18dp icon plus the 8dp spacer, so it lines up with the label text.
 */
@Composable
internal fun UiMainDashboardSnapshotCommonNodeConfigItem(icon: ImageVector, labelText: String, valueText: String, modifier: Modifier = Modifier) {

    Column(modifier = modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = "$labelText:",
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        // Long values such as several server names are cut to two lines with an ellipsis, so each
        // row stays a fixed maximum height.
        Text(
            text = valueText,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(start = 26.dp, top = 2.dp),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }

}

/**
 * Read-only exposed dropdown of the four node modes. Whether the menu is open is local remembered
 * state. It is cleared on dismiss and after a pick, so the menu closes either way.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UiMainDashboardSnapshotCommonNodeModeDropdown(
    selectedNodeMode: String,
    onRelayModeSelected: (String) -> Unit,
    viewModel: UiModelAppView,
    modifier: Modifier = Modifier
) {
    var nodeModeExpanded by remember { mutableStateOf(false) }
    // Rebuilt from resources on every composition. Order matters: index 0 is basic, 1 simple FEC,
    // 2 advanced and 3 multi-path, and the click handler maps labels back to enum values by these
    // positions.
    val nodeModes = listOf(
        stringResource(R.string.node_mode_basic) to stringResource(R.string.node_mode_basic_desc),
        stringResource(R.string.node_mode_simple_fec) to stringResource(R.string.node_mode_simple_fec_desc),
        stringResource(R.string.node_mode_advanced) to stringResource(R.string.node_mode_advanced_desc),
        stringResource(R.string.node_mode_multi_path) to stringResource(R.string.node_mode_multi_path_desc)
    )

    // onExpandedChange ignores the passed value and flips the current state, so each tap on the
    // anchor opens or closes the menu.
    ExposedDropdownMenuBox(
        expanded = nodeModeExpanded,
        onExpandedChange = { nodeModeExpanded = !nodeModeExpanded },
        modifier = modifier.fillMaxWidth()
    ) {
        // readOnly with an empty onValueChange means the shown value changes only when the caller
        // passes a new selectedNodeMode. menuAnchor ties the menu's position and width to this
        // field.
        OutlinedTextField(
            value = selectedNodeMode,
            onValueChange = {},
            readOnly = true,
            label = UiMainDashboardSnapshotPartNodeModeDropdownSlots.label,
            leadingIcon = UiMainDashboardSnapshotPartNodeModeDropdownSlots.leadingIcon,
            trailingIcon = {
                ExposedDropdownMenuDefaults.TrailingIcon(expanded = nodeModeExpanded)
            },
            supportingText = UiMainDashboardSnapshotPartNodeModeDropdownSlots.supportingText,
            modifier = Modifier
                .menuAnchor()
                .fillMaxWidth()
        )
        ExposedDropdownMenu(
            expanded = nodeModeExpanded,
            onDismissRequest = { nodeModeExpanded = false }
        ) {
            // Each pair is destructured into the label shown in bold and its description in
            // smaller text under it.
            nodeModes.forEach { (mode, desc) ->
                DropdownMenuItem(
                    text = {
                        Column(modifier = Modifier.padding(vertical = 4.dp)) {
                            Text(
                                text = mode,
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.bodyMedium
                            )
                            Text(
                                text = desc,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                modifier = Modifier.padding(top = 2.dp)
                            )
                        }
                    },
                    onClick = {
                        onRelayModeSelected(mode)
                        nodeModeExpanded = false

                        val serializableSnapshotNodeMode =
                            if (mode == nodeModes[1].first)
                                SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_SIMPLE_FEC
                        else if (mode == nodeModes[2].first)
                            SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_ADVANCED
                        else if (mode == nodeModes[3].first)
                            SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_MULTI_PATH
                        else
                            SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_BASIC


                        viewModel.updateCandidateSnapshotField {
                            // The enum comes from where the label sits in nodeModes: index 1 gives
                            // SIMPLE_FEC, 2 ADVANCED, 3 MULTI_PATH, and any other label, index 0
                            // included, gives BASIC. Only nodeMode is passed to copy, so the other
                            // snapshot fields are carried over.
                            it.copy(nodeMode = serializableSnapshotNodeMode)
                        }

                    }
                )
            }
        }
    }
}
