/*
 * Renders the dashboard card for the view model's active snapshot, collecting `activeSnapshot`,
 * `availableSnapshots` and `uiState` as Compose state so the card recomposes whenever any of them
 * emits. With no active snapshot it shows a create prompt; otherwise it shows the snapshot's name,
 * mode chips, a sectioned summary built from small private helpers, and select/edit/delete
 * actions. Every action that changes snapshots is blocked while `uiState.vpnIsConnected` is true.
 * A delete goes through a confirmation dialog driven by a local flag that lives in this
 * composition. New or edited snapshots are opened by calling a view model method and then
 * navigating by route string.
 */
package net.welvilin.vpn.ng.ui.main.dashboard

import android.content.pm.PackageManager
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.NetworkCheck
import androidx.compose.material.icons.filled.Route
import androidx.compose.material.icons.filled.Router
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import androidx.navigation.NavHostController
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.serializable.SerializableSnapshotAppItemActionType
import net.welvilin.vpn.ng.serializable.SerializableSnapshotAppSelection
import net.welvilin.vpn.ng.serializable.SerializableSnapshotNetworkType
import net.welvilin.vpn.ng.serializable.SerializableSnapshotNodeMode
import net.welvilin.vpn.ng.serializable.SerializableSnapshotOptionAclMode
import net.welvilin.vpn.ng.serializable.SerializableSnapshotVpnMode
import net.welvilin.vpn.ng.singleton.WelvilinSingletonShortest
import net.welvilin.vpn.ng.ui.model.WelvilinAppViewModel

/**
 * Entry composable of the card. `viewModel` supplies every value shown, and `navController` is
 * used only to open the new/edit and selection routes.
 */
@Composable
fun UiMainDashboardSnapshotCard(
    viewModel: WelvilinAppViewModel,
    navController: NavHostController,
    modifier: Modifier = Modifier
) {
    // Reading these flows through `by` delegates means a new emission recomposes the card. It also
    // means Kotlin cannot smart-cast `activeSnapshot` after a null check, which is why the code
    // below uses `!!`.
    val activeSnapshot by viewModel.activeSnapshot.collectAsState()
    val availableSnapshots by viewModel.availableSnapshots.collectAsState()
    // Local UI flag, kept across recompositions by `remember`. The delete icon sets it and the
    // dialog clears it; it is not stored in the view model.
    var showDeleteConfirmDialog by remember { mutableStateOf(false) }
    val uiState by viewModel.uiState.collectAsState()

    // Read here for its `automationRules` flow, which is collected only in the advanced node mode
    // branch below.
    val welvilinSingleton = WelvilinSingletonShortest.instance

    // Resolved once and reused as the fallback in several branches of the endpoint summary.
    val unknownString = stringResource(id = R.string.unknown)

    // Single gate for every mutating action on the card: the create FAB, the create button,
    // select, edit, delete and the dialog's confirm.
    val isVpnConnected = uiState.vpnIsConnected

    // The dialog is composed only while the flag is set and a snapshot is active. If either
    // condition becomes false, it leaves the composition.
    if (showDeleteConfirmDialog && activeSnapshot != null) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirmDialog = false },
            title = {
                Text(stringResource(id = R.string.delete_snapshot))
            },
            text = {
                Text(stringResource(id = R.string.delete_snapshot_confirm_message))
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (!isVpnConnected) {
                            // Reads the delegated state at click time, so `!!` is needed. The
                            // guard just above means deletion only runs while disconnected, and
                            // the flag is cleared only after the call.
                            viewModel.deleteSnapshot(activeSnapshot!!)
                            showDeleteConfirmDialog = false
                        }
                    }
                ) {
                    // The confirm label follows the connection state: "OK" while connected and
                    // "Delete" otherwise.
                    if (isVpnConnected) {
                        Text(stringResource(id = R.string.ok))
                    } else {
                        Text(stringResource(id = R.string.delete))
                    }
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirmDialog = false }) {
                    Text(stringResource(id = R.string.cancel))
                }
            }
        )
    }

    // Outer container. Everything below is laid out top to bottom in one padded `Column`.
    ElevatedCard(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
        ) {
            // Card Header
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A 40dp circular card tinted with `primaryContainer`, used as a decorative
                    // badge. Its icon has no content description because the title next to it
                    // carries the meaning.
                    Card(
                        modifier = Modifier.size(40.dp),
                        shape = CircleShape,
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
                    ) {
                        Icon(
                            imageVector = Icons.Default.Settings,
                            contentDescription = null,
                            modifier = Modifier.padding(8.dp),
                            tint = MaterialTheme.colorScheme.onPrimaryContainer
                        )
                    }
                    Spacer(Modifier.width(12.dp))
                    Text(
                        text = stringResource(id = R.string.dashboard_snapshot_title),
                        style = MaterialTheme.typography.titleMedium,
                    )
                }

                // Material3's `FloatingActionButton` takes no `enabled` flag. So the connected
                // case is ignored inside `onClick`, and the disabled look comes from the
                // `surfaceVariant` container and the dimmed icon below. The view model call comes
                // before `navigate`, the same order used by the empty-state button and the edit
                // icon.
                FloatingActionButton(
                    onClick = {
                        if (!isVpnConnected) {
                            viewModel.startNewSnapshot()
                            // The route string must match a destination registered in the NavHost
                            // graph, or `navigate` throws. The same route is used for both
                            // creating and editing.
                            navController.navigate("DashboardSnapshotNewOrEdit")
                        }
                    },
                    modifier = Modifier.size(40.dp),
                    containerColor = if (isVpnConnected) MaterialTheme.colorScheme.surfaceVariant else MaterialTheme.colorScheme.primary,
                    elevation = FloatingActionButtonDefaults.elevation(defaultElevation = 2.dp)
                ) {
                    // 0.38 alpha on the current content color gives the usual disabled emphasis,
                    // matching the edit and delete icons further down.
                    Icon(
                        Icons.Default.Add,
                        contentDescription = stringResource(id = R.string.dashboard_snapshot_create_button),
                        tint = if(isVpnConnected) LocalContentColor.current.copy(alpha = 0.38f) else LocalContentColor.current
                    )
                }
            }

            // Extra banner shown only while connected, explaining why the actions are inert.
            if (isVpnConnected) {
                Spacer(modifier = Modifier.height(8.dp))
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(4.dp),
                    color = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.7f)
                ) {
                    Text(
                        text = stringResource(id = R.string.dashboard_snapshot_disabled_on_connected_message),
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onErrorContainer,
                        textAlign = TextAlign.Center
                    )
                }
            }

            Spacer(Modifier.height(8.dp))
            HorizontalDivider()
            Spacer(Modifier.height(12.dp))

            // Empty state: no snapshot is active, so only a prompt and a create button are shown.
            // Nothing from the summary is composed.
            if (activeSnapshot == null) {
                Text(
                    text = stringResource(id = R.string.dashboard_snapshot_none_selected),
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    style = MaterialTheme.typography.bodyLarge
                )
                Spacer(Modifier.height(16.dp))
                // Unlike the header FAB, this standard `Button` uses its `enabled` parameter, so
                // the click lambda needs no connection check of its own.
                Button(
                    onClick = {
                        viewModel.startNewSnapshot()
                        navController.navigate("DashboardSnapshotNewOrEdit")
                    },
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    enabled = !isVpnConnected // Disable if VPN is connected
                ) {
                    Text(stringResource(id = R.string.dashboard_snapshot_create_button))
                }
            } else {
                // Copies the delegated state into a local `val` so every read below sees the same
                // snapshot object within this composition.
                val currentSnapshot = activeSnapshot!! // Safe due to null check
                // Snapshot Name
                Text(
                    text = if(currentSnapshot.name.isBlank()) stringResource(id = R.string.unnamed_snapshot) else currentSnapshot.name,
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                    modifier = Modifier.padding(bottom = 8.dp)
                )

                // Info Chips Row (VPN Mode, Node Mode)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // VPN Mode Chip
                    UiMainDashboardSnapshotCardSnapshotInfoChip(
                        icon = Icons.Default.VpnKey,
                        text = currentSnapshot.vpnMode.toDisplayString()
                    )

                    // Node Mode Chip
                    UiMainDashboardSnapshotCardSnapshotInfoChip(
                        icon = Icons.Default.Route,
                        text = currentSnapshot.nodeMode.toDisplayString()
                    )
                }

                // Modern Consolidated Configuration Summary
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f)
                    )
                ) {
                    // The summary is four sections (connectivity, app scope, new app action,
                    // network plane), separated by spacer/divider/spacer groups.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(12.dp)
                    ) {
                        // VPN CONNECTIVITY Section
                        UiMainDashboardSnapshotCardSectionHeader(
                            icon = Icons.Default.Router,
                            title = "VPN CONNECTIVITY"
                        )

                        // Which endpoint field is shown depends on the node mode. Each single-node
                        // mode reads its own optional sub-object, and a missing sub-object falls
                        // back to the localized unknown text.
                        UiMainDashboardSnapshotCardDetailItem(
                            label = stringResource(R.string.snapshot_endpoints),
                            value = when (currentSnapshot.nodeMode) {
                                SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_BASIC ->
                                    currentSnapshot.nodeBasic?.dmsNodeName ?: unknownString
                                SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_SIMPLE_FEC ->
                                    currentSnapshot.nodeSimpleFec?.dmsNodeName ?: unknownString
                                SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_ADVANCED -> {
                                    // For example, names `["a","b"]` become "a, b". A null
                                    // sub-object, a null list or an empty list all give
                                    // `unknownString`.
                                    val nodes = currentSnapshot.nodeAdvanced?.dmsNodeNames
                                    if (nodes?.isNotEmpty() == true) {
                                        nodes.joinToString(", ")
                                    } else {
                                        unknownString
                                    }
                                }
                                // Multipath mode always shows the unknown text here, whatever the
                                // snapshot holds.
                                SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_MULTI_PATH ->
                                    unknownString
                            }
                        )

                        // Unlike the localized labels, these values are literal English strings.
                        // Only advanced mode looks up a rule; multipath shows a fixed label and
                        // every other mode shows "None".
                        UiMainDashboardSnapshotCardDetailItem(
                            label = stringResource(R.string.automation_rules),
                            value = when (currentSnapshot.nodeMode) {
                                SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_MULTI_PATH -> "Multipath Rule"
                                SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_ADVANCED -> {
                                    // `isNullOrBlank` covers both a missing `nodeAdvanced` (the
                                    // safe call yields null) and an empty id. This is what makes
                                    // the two `!!` below safe.
                                    if (currentSnapshot.nodeAdvanced?.automationRuleId.isNullOrBlank()) {
                                        "None"
                                    } else {
                                        // Collected only while this branch is composed, so the
                                        // rule list is observed only for advanced snapshots that
                                        // name a rule.
                                        val availableRules by welvilinSingleton.automationRules.collectAsState()
                                        val ruleId = currentSnapshot.nodeAdvanced!!.automationRuleId!!
                                        // Takes the first rule whose `islandId` equals the stored
                                        // id. If the id is "r1" and no rule has that id, the text
                                        // is "Unknown Rule".
                                        availableRules.find { it.islandId == ruleId }?.islandName ?: "Unknown Rule"
                                    }
                                }
                                else -> "None"
                            }
                        )

                        Spacer(Modifier.height(8.dp))
                        HorizontalDivider()
                        Spacer(Modifier.height(8.dp))

                        // APPLICATION SCOPE Section
                        UiMainDashboardSnapshotCardSectionHeader(
                            icon = Icons.Default.Apps,
                            title = "APPLICATION SCOPE"
                        )

                        // In per-app mode, only enabled selections are counted. Five selections
                        // with three enabled gives "3 apps selected".
                        UiMainDashboardSnapshotCardDetailItem(
                            label = stringResource(R.string.applications_app_selection),
                            value = when (currentSnapshot.vpnMode) {
                                SerializableSnapshotVpnMode.SERIALIZABLE_SNAPSHOT_VPN_MODE_FULL_VPN -> "All Applications"
                                SerializableSnapshotVpnMode.SERIALIZABLE_SNAPSHOT_VPN_MODE_PER_APP_VPN ->
                                    "${currentSnapshot.selections.count { it.isEnabled }} apps selected"
                            }
                        )

                        // Both flags are plain booleans shown as "Enabled" or "Disabled" in
                        // English.
                        UiMainDashboardSnapshotCardDetailItem(
                            label = "LAN Acceleration",
                            value = if (currentSnapshot.accelerationEnabled) "Enabled" else "Disabled"
                        )

                        UiMainDashboardSnapshotCardDetailItem(
                            label = "Private DNS",
                            value = if (currentSnapshot.privateDnsToPublic) "Enabled" else "Disabled"
                        )

                        // NEW APP ACTION Section
                        Spacer(Modifier.height(8.dp))
                        HorizontalDivider()
                        Spacer(Modifier.height(8.dp))
                        UiMainDashboardSnapshotCardSectionHeader(
                            icon = Icons.Default.Add,
                            title = "NEW APP ACTION"
                        )
                        // An exhaustive `when` with no `else`. Adding a new action type will not
                        // compile until it is given a label here; the same holds for the network
                        // type and ACL `when` expressions below.
                        val newAppActionValue = when (currentSnapshot.newAppListActionType) {
                            SerializableSnapshotAppItemActionType.SERIALIZABLE_SNAPSHOT_APP_ITEM_ACTION_TYPE_ADD_ENABLED -> "Enabled"
                            SerializableSnapshotAppItemActionType.SERIALIZABLE_SNAPSHOT_APP_ITEM_ACTION_TYPE_ADD_DISABLED -> "Disabled"
                            SerializableSnapshotAppItemActionType.SERIALIZABLE_SNAPSHOT_APP_ITEM_ACTION_TYPE_DELETE -> "Delete"
                        }
                        UiMainDashboardSnapshotCardDetailItem(
                            label = "New App Action",
                            value = newAppActionValue
                        )

                        // NETWORK PLANE Section
                        Spacer(Modifier.height(8.dp))
                        HorizontalDivider()
                        Spacer(Modifier.height(8.dp))
                        UiMainDashboardSnapshotCardSectionHeader(
                            icon = Icons.Default.NetworkCheck,
                            title = "NETWORK PLANE"
                        )
                        
                        // Network Type
                        UiMainDashboardSnapshotCardDetailItem(
                            label = "Network Type",
                            value = when (currentSnapshot.planeNetworkType) {
                                // The three network types map to fixed English labels, and NONE
                                // reads as "Not Applied".
                                SerializableSnapshotNetworkType.SERIALIZABLE_SNAPSHOT_NETWORK_TYPE_ETH0 -> "Wired (ETH0)"
                                SerializableSnapshotNetworkType.SERIALIZABLE_SNAPSHOT_NETWORK_TYPE_WLAN0 -> "Wireless (WLAN0)"
                                SerializableSnapshotNetworkType.SERIALIZABLE_SNAPSHOT_NETWORK_TYPE_NONE -> "Not Applied"
                            }
                        )
                        
                        // Static IP (only show if applied)
                        if (currentSnapshot.planeAclStaticIpAddress.isNotBlank()) {
                            UiMainDashboardSnapshotCardDetailItem(
                                label = stringResource(R.string.access_control_lists_static_ip_allocations),
                                value = currentSnapshot.planeAclStaticIpAddress
                            )
                        }
                        
                        // Access Control Lists
                        val aclUseValue = when (currentSnapshot.planeAclUse) {
                            SerializableSnapshotOptionAclMode.SERIALIZABLE_SNAPSHOT_OPTION_ACL_MODE_NONE -> "None"
                            SerializableSnapshotOptionAclMode.SERIALIZABLE_SNAPSHOT_OPTION_ACL_MODE_WHITELIST -> "Whitelist"
                            SerializableSnapshotOptionAclMode.SERIALIZABLE_SNAPSHOT_OPTION_ACL_MODE_BLACKLIST -> "Blacklist"
                        }
                        // The mode row is always shown, including for NONE.
                        UiMainDashboardSnapshotCardDetailItem(
                            label = stringResource(R.string.access_control_lists_use_lists),
                            value = aclUseValue
                        )
                        
                        // Show IP lists if ACL mode is not NONE
                        if (currentSnapshot.planeAclUse != SerializableSnapshotOptionAclMode.SERIALIZABLE_SNAPSHOT_OPTION_ACL_MODE_NONE) {
                            if (currentSnapshot.planeAclUseWhitelist.isNotBlank()) {
                                UiMainDashboardSnapshotCardDetailItem(
                                    label = stringResource(R.string.access_control_lists_whitelist_ips),
                                    value = currentSnapshot.planeAclUseWhitelist,
                                    highlighted = true
                                )
                            }
                            if (currentSnapshot.planeAclUseBlacklist.isNotBlank()) {
                                UiMainDashboardSnapshotCardDetailItem(
                                    label = stringResource(R.string.access_control_lists_blacklist_ips),
                                    value = currentSnapshot.planeAclUseBlacklist,
                                    highlighted = true
                                )
                            }
                        }
                    }
                }

                // Gap before the action row, which sits outside the tinted summary card.
                Spacer(Modifier.height(16.dp))

                // Action Buttons Row
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Select Snapshot Button
                    if (availableSnapshots.size > 1) { // Show if more than one snapshot exists
                        // Only offered when there is something to switch to. With exactly one
                        // snapshot, the 1dp spacer in the else branch takes its place, so
                        // `SpaceBetween` still pushes edit/delete to the right edge.
                        OutlinedButton(
                            onClick = {
                                navController.navigate("DashboardSnapshotSelection")
                            },
                            enabled = !isVpnConnected // Disable if VPN is connected
                        ) {
                            Icon(Icons.Default.List, contentDescription = null, modifier = Modifier.size(18.dp))
                            Spacer(Modifier.width(4.dp))
                            Text(stringResource(id = R.string.dashboard_snapshot_select_button))
                        }
                    } else {
                        // Placeholder to keep Edit/Delete to the right if Select button is not there
                        Spacer(Modifier.width(1.dp))
                    }


                    // Edit and Delete Icons
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.End) {
                        // Passes the shown snapshot's `id` to the view model before opening the
                        // shared new/edit route.
                        IconButton(
                            onClick = {
                                viewModel.startEditingSnapshot(currentSnapshot.id)
                                navController.navigate("DashboardSnapshotNewOrEdit")
                            },
                            enabled = !isVpnConnected // Disable if VPN is connected
                        ) {
                            Icon(
                                Icons.Default.Edit,
                                contentDescription = stringResource(id = R.string.edit),
                                tint = LocalContentColor.current.copy(alpha = if (isVpnConnected) 0.38f else 1f) // Grey out icon
                            )
                        }
                        // Only sets the flag. The dialog at the top of this composable appears on
                        // the next recomposition, and the actual deletion happens there.
                        IconButton(
                            onClick = {
                                showDeleteConfirmDialog = true // Shows the dialog conditionally
                            },
                            enabled = !isVpnConnected // Disable if VPN is connected
                        ) {
                            // When enabled, the delete icon uses the theme's error color to mark
                            // it as destructive. When disabled, it is dimmed like the edit icon.
                            Icon(
                                Icons.Default.Delete,
                                contentDescription = stringResource(id = R.string.delete),
                                tint = if (isVpnConnected) LocalContentColor.current.copy(alpha = 0.38f) else MaterialTheme.colorScheme.error // Grey out icon or error color
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Section title row: a 20dp primary-tinted icon followed by bold `titleSmall` text, with 8dp of
 * bottom padding before the section's rows.
 */
@Composable
fun UiMainDashboardSnapshotCardSectionHeader(
    icon: ImageVector,
    title: String,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier.padding(bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.primary
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = title,
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleSmall
        )
    }
}

/**
 * One label/value row of the summary. The value string "Auto" is swapped for a localized label,
 * and an empty value draws only the label. `highlighted` switches between side-by-side and stacked
 * layouts.
 */
@Composable
fun UiMainDashboardSnapshotCardDetailItem(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    highlighted: Boolean = false
) {
    // "Auto" is shown as the localized automatic label
    val displayValue = if (value == "Auto") stringResource(id = R.string.automatic) else value

    // Stacked layout for long values such as IP lists: the label on top, then the value full width
    // on a faint rounded background.
    if (highlighted) {
        // Label above, value in a tinted box below
        Column(
            modifier = modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 8.dp)
        ) {
            Text(
                text = label,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(Modifier.height(4.dp))
            // With an empty value, only the label and the 4dp spacer are drawn.
            if (displayValue.isNotEmpty()) {
                Text(
                    text = displayValue,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f),
                            RoundedCornerShape(4.dp)
                        )
                        .padding(8.dp),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    } else {
        // Label and value side by side
        Row(
            modifier = modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // `weight(1f)` lets the label take the space left over after the unweighted value is
            // measured. A long value can therefore narrow the label, and the value itself is cut
            // to two lines with an ellipsis.
            Text(
                text = label,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(Modifier.width(16.dp))
            if (displayValue.isNotEmpty()) {
                Text(
                    text = displayValue,
                    color = MaterialTheme.colorScheme.onSurface,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}

/**
 * Tile for one selected app: its installed icon and label looked up by package id, dimmed when the
 * selection is disabled.
 */
@Composable
fun UiMainDashboardSnapshotCardAppIconItem(appSelection: SerializableSnapshotAppSelection) {
    val packageManager = LocalContext.current.packageManager
    val appId = appSelection.appId
    val enabled = appSelection.isEnabled

    // Fall back to the package name when the app is not installed
    val appName = try {
        // Flags value 0 asks for the basic `ApplicationInfo`. An uninstalled package throws
        // `NameNotFoundException`, which is caught below.
        val applicationInfo = packageManager.getApplicationInfo(appId, 0)
        packageManager.getApplicationLabel(applicationInfo).toString()
    } catch (e: PackageManager.NameNotFoundException) {
        // For example, for an id that is not installed, the tile shows the raw `appId` text.
        appId
    }

    val appIcon: ImageBitmap? = try {
        // The drawable is turned into a bitmap so Compose's `Image` can draw it. If the package is
        // missing, the icon is null and a generic icon is shown instead.
        packageManager.getApplicationIcon(appId).toBitmap().asImageBitmap()
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }

    // Disabled selections use 0.4 alpha. The same factor is applied to the bitmap, the fallback
    // icon tint and the name text, so the whole tile fades evenly.
    val iconTint = if (enabled) {
        MaterialTheme.colorScheme.onSurfaceVariant
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f)
    }
    val textColor = if (enabled) {
        MaterialTheme.colorScheme.onSurfaceVariant
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f)
    }
    // The tile background is tinted only when the generic icon is shown. A real app icon sits on
    // plain `surface`.
    val backgroundColor = if (appIcon == null) {
        if (enabled) {
            MaterialTheme.colorScheme.surfaceVariant
        } else {
            MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f)
        }
    } else {
        MaterialTheme.colorScheme.surface
    }

    // The fixed 72dp width keeps tiles uniform. Together with `maxLines = 1`, long app names end
    // in an ellipsis.
    Column(
        modifier = Modifier.width(72.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(48.dp)
                .background(backgroundColor, RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center
        ) {
            if (appIcon != null) {
                Image(
                    bitmap = appIcon,
                    contentDescription = null,
                    modifier = Modifier
                        .size(40.dp)
                        .alpha(if (enabled) 1f else 0.4f)
                )
            } else {
                Icon(
                    imageVector = Icons.Default.Apps,
                    contentDescription = null,
                    tint = iconTint
                )
            }
        }
        Spacer(Modifier.height(4.dp))
        Text(
            text = appName,
            color = textColor,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

/**
 * Small rounded label with a 16dp icon and `labelMedium` text. Its `contentColor` tints both
 * children, which is why the `Icon` sets no tint.
 */
@Composable
private fun UiMainDashboardSnapshotCardSnapshotInfoChip(
    icon: ImageVector,
    text: String,
    modifier: Modifier = Modifier
) {
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.small,
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.7f),
        contentColor = MaterialTheme.colorScheme.onSurfaceVariant
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(16.dp)
            )
            Spacer(Modifier.width(4.dp))
            Text(
                text = text,
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}

/**
 * Composable because `stringResource` needs the current composition. It maps each VPN mode to a
 * localized string through an exhaustive `when`.
 */
@Composable
private fun SerializableSnapshotVpnMode.toDisplayString(): String {
    return stringResource(
        when (this) {
            SerializableSnapshotVpnMode.SERIALIZABLE_SNAPSHOT_VPN_MODE_FULL_VPN -> R.string.full_vpn
            SerializableSnapshotVpnMode.SERIALIZABLE_SNAPSHOT_VPN_MODE_PER_APP_VPN -> R.string.per_app_vpn
        }
    )
}

/**
 * Same pattern for the node mode chip: one string resource per mode, and a new mode will not
 * compile until it is mapped here.
 */
@Composable
private fun SerializableSnapshotNodeMode.toDisplayString(): String {
    return stringResource(
        when (this) {
            SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_BASIC -> R.string.node_mode_basic
            SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_SIMPLE_FEC -> R.string.node_mode_simple_fec
            SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_ADVANCED -> R.string.node_mode_advanced
            SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_MULTI_PATH -> R.string.node_mode_multi_path
        }
    )
}
