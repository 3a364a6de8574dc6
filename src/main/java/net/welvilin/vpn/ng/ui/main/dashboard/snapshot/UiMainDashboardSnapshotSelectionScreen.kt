/*
 * Shows the saved connection snapshots from a UiModelAppView and turns taps into switching,
 * editing, deleting or adding a snapshot. UiMainDashboardSnapshotSelectionScreen collects the view
 * model's flows and keeps the in-flight job, busy flag, error text and pending confirmation in
 * local state. It passes plain values and callbacks down to UiSavedConnectionsContent, which draws
 * the list and only tracks which row menu and which delete dialog are open. SavedConnectionRoute
 * renders each card's server and destination lines. Switches and deletes run as coroutines in the
 * screen's scope and report their outcome back through the state holders handed to them.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import net.welvilin.vpn.ng.MainActivity
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig
import net.welvilin.vpn.ng.serializable.allServersAutomatic
import net.welvilin.vpn.ng.serializable.hasPaidNodeAccess
import net.welvilin.vpn.ng.serializable.supportsDestination
import net.welvilin.vpn.ng.serializable.usesSecondaryServer
import net.welvilin.vpn.ng.ui.main.UiMainBackHandler
import net.welvilin.vpn.ng.ui.main.dashboard.UiConnectionChangeProgress
import net.welvilin.vpn.ng.ui.main.dashboard.getActivity
import net.welvilin.vpn.ng.ui_model.UiModelAppView

/**
 * Lists the saved connection snapshots owned by [viewModel] and lets the user
 * switch to, edit, delete or add one.
 */
@Composable
fun UiMainDashboardSnapshotSelectionScreen(
    viewModel: UiModelAppView,
    navController: NavHostController,
    modifier: Modifier = Modifier
) {
    // Each collected flow is read through a delegate, so any emission recomposes the screen with
    // the new list, active snapshot, status or user info.
    val snapshots by viewModel.availableSnapshots.collectAsState()
    val activeSnapshot by viewModel.activeSnapshot.collectAsState()
    // The State object is kept as well as the delegate because selectSnapshotAndConnect receives
    // the holder itself. Each read of .value there gets the current status, not one frozen when
    // the click lambda was built.
    val uiStateHolder = viewModel.uiState.collectAsState()
    val uiState by uiStateHolder
    val userInfo by viewModel.userInfo.collectAsState()
    // Coroutines launched here are tied to this composition and are cancelled when the screen
    // leaves it.
    val scope = rememberCoroutineScope()
    // A non-null value opens the switch confirmation dialog below. Clearing it closes the dialog.
    var pendingSnapshot by remember { mutableStateOf<SerializableSnapshotConfig?>(null) }
    // This Job handle is shared by the Back handler, the progress screen's cancel action and the
    // check that decides whether that screen is shown.
    var selectionJob by remember { mutableStateOf<Job?>(null) }
    // Both select and delete set this one flag, so either action locks the whole list. The holder
    // itself is passed as busy so the coroutine can clear it when it ends.
    val selectionInFlightState = remember { mutableStateOf(false) }
    var selectionInFlight by selectionInFlightState
    // Each select or delete clears this before it starts, so an error message stays on screen only
    // until the next action.
    val selectionErrorState = remember { mutableStateOf<String?>(null) }
    var selectionError by selectionErrorState
    // This is null when the context is not a MainActivity. It is passed on to
    // selectSnapshotAndConnect as it is.
    val mainActivity = LocalContext.current.getActivity() as? MainActivity
    // stringResource can only be called during composition, so the failure text is resolved here
    // for the delete coroutine to use later.
    val saveFailed = stringResource(R.string.connection_save_failed)
    // connectReady is true from the confirmation dialog and the active card's button. It is false
    // when a different snapshot is picked while the VPN is not connected. The busy flag is set and
    // the error cleared before launching. Because launch returns a Job that is already active, the
    // next recomposition shows the progress screen.
    val onSelect: (SerializableSnapshotConfig, Boolean) -> Unit = { snapshot, connectReady ->
        selectionInFlight = true
        selectionError = null
        selectionJob = scope.launch {
            // The local state lives in this composable, so selectSnapshotAndConnect receives the
            // state holders to report progress and errors back into it.
            selectSnapshotAndConnect(
                viewModel = viewModel,
                snapshot = snapshot,
                connect = connectReady,
                navController = navController,
                activity = mainActivity,
                uiState = uiStateHolder,
                error = selectionErrorState,
                busy = selectionInFlightState
            )
        }
    }

    // Back is routed through this handler so that it cancels an in-flight switch rather than
    // leaving the screen.
    UiMainBackHandler {
        // While a switch is running, Back cancels it instead of leaving.
        if (selectionInFlight) selectionJob?.cancel() else navController.navigateUp()
    }

    // Both conditions must hold. A delete sets the busy flag but does not assign selectionJob, so
    // during a delete the locked list with its progress bar stays visible instead of this screen.
    if (selectionInFlight && selectionJob?.isActive == true) {
        // Show the shared progress screen while the switch runs.
        UiConnectionChangeProgress(
            viewModel = viewModel,
            onCancel = { selectionJob?.cancel() }
        )
        // Returning early keeps the confirmation dialog and the list out of the composition while
        // the switch is in progress.
        return
    }

    // Switching while the VPN is connected asks for confirmation first.
    pendingSnapshot?.let { chosen ->
        AlertDialog(
            onDismissRequest = { pendingSnapshot = null },
            confirmButton = {
                TextButton(onClick = {
                    pendingSnapshot = null
                    onSelect(chosen, true)
                }) {
                    // The confirm click clears pendingSnapshot before calling onSelect with
                    // connect set to true, so the dialog does not reopen on the next
                    // recomposition.
                    Text(
                        text = stringResource(R.string.workflow_switch_connect),
                        color = colorResource(R.color.welvilin_text)
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingSnapshot = null }) {
                    // Dismissing only clears the pending choice. Nothing is selected and the
                    // current connection is left as it is.
                    Text(stringResource(R.string.workflow_switch_later))
                }
            },
            title = {
                Text(stringResource(R.string.workflow_switch_title))
            },
            text = {
                Text(stringResource(R.string.workflow_switch_body))
            }
        )
    }

    // requiresUpgrade is false while userInfo is still null, because null == true is false. The
    // list is also locked when the VPN status does not allow editing, even with no job running. A
    // pick made while connected goes through the confirmation dialog first. Otherwise it switches
    // without connecting.
    UiSavedConnectionsContent(
        snapshots = snapshots,
        activeId = activeSnapshot?.id,
        connectionActive = uiState.vpnIsActive,
        requiresUpgrade = userInfo?.let { !it.hasPaidNodeAccess } == true,
        isBusy = selectionInFlight || !uiState.vpnStatus.canEdit,
        errorMessage = selectionError,
        onSelect = { snapshot ->
            if (uiState.vpnIsConnected) pendingSnapshot = snapshot
            else onSelect(snapshot, false)
        },
        onEdit = {
            viewModel.startEditingSnapshot(it.id)
            navController.navigate("DashboardSnapshotNewOrEdit")
        },
        onDelete = { snapshot ->
            selectionInFlight = true
            selectionError = null
            // A snapshot still listed afterwards reports saveFailed, and the list unlocks once
            // the delete ends.
            scope.launch {
                // The delete coroutine gets the already resolved failure text and the error and
                // busy holders, so it can report an error and unlock the list on its own.
                deleteSnapshotAndRefresh(viewModel, snapshot, saveFailed, selectionErrorState, selectionInFlightState)
            }
        },
        onAdd = {
            viewModel.startNewSnapshot()
            navController.navigate("DashboardSnapshotNewOrEdit")
        },
        modifier = modifier,
        onConnect = { onSelect(it, true) }
    )
}

/**
 * Saved connection list shown by [UiMainDashboardSnapshotSelectionScreen].
 */
@Composable
fun UiSavedConnectionsContent(
    snapshots: List<SerializableSnapshotConfig>,
    activeId: String?,
    connectionActive: Boolean,
    requiresUpgrade: Boolean,
    isBusy: Boolean = false,
    errorMessage: String? = null,
    onSelect: (SerializableSnapshotConfig) -> Unit,
    onEdit: (SerializableSnapshotConfig) -> Unit,
    onDelete: (SerializableSnapshotConfig) -> Unit,
    onAdd: () -> Unit,
    modifier: Modifier = Modifier,
    onConnect: ((SerializableSnapshotConfig) -> Unit)? = null
) {
    // Only ids are stored, so rememberSaveable can keep the open menu and delete dialog across
    // configuration changes. Null means none is open. Because there is a single id, at most one
    // row menu can be open at a time.
    var actionSheetSnapshotId by rememberSaveable { mutableStateOf<String?>(null) }
    var deleteSnapshotId by rememberSaveable { mutableStateOf<String?>(null) }
    // Every button, menu item and dialog action below checks this lock.
    val mutationLocked = isBusy
    // A surface luminance under one half counts as a dark theme. For example, a near-black surface
    // with luminance near 0 counts as dark and picks the light accent.
    val isDarkTheme = MaterialTheme.colorScheme.surface.luminance() < 0.5f
    // The accent color is flipped against the theme so the current label and the Add button stand
    // out from the surface.
    val crimsonContainer = colorResource(
        if (isDarkTheme) R.color.welvilin_light else R.color.welvilin_dark
    )
    // The dialog snapshot is looked up by id in the current list. If that snapshot leaves the
    // list, firstOrNull returns null and the dialog disappears, even though deleteSnapshotId keeps
    // its value.
    snapshots.firstOrNull { it.id == deleteSnapshotId }?.let { selectedSnapshot ->
        AlertDialog(
            onDismissRequest = { deleteSnapshotId = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (!mutationLocked && !connectionActive) {
                            // The id is cleared before calling onDelete so the dialog closes at
                            // once, while the parent runs the delete.
                            deleteSnapshotId = null
                            // Lock and connection state can change while the dialog is open, so
                            // the same conditions as the menu item are checked again here at
                            // confirm time.
                            onDelete(selectedSnapshot)
                        }
                    },
                    enabled = !mutationLocked && !connectionActive,
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = MaterialTheme.colorScheme.error
                    )
                ) {
                    // The confirm label doubles as the dialog title below.
                    Text(stringResource(R.string.saved_connection_delete_confirm))
                }
            },
            dismissButton = {
                TextButton(onClick = { deleteSnapshotId = null }) {
                    // The "later" label from the switch dialog is reused here as the cancel
                    // action.
                    Text(stringResource(R.string.workflow_switch_later))
                }
            },
            title = {
                Text(stringResource(R.string.saved_connection_delete_confirm))
            },
            text = {
                val displayName = selectedSnapshot.name.ifBlank {
                    // A snapshot with a blank name is shown under the default connection name,
                    // both here and on its card.
                    stringResource(R.string.connection_default_name)
                }
                Text(
                    stringResource(R.string.saved_connection_delete, displayName)
                )
            }
        )
    }
    // The Column stacks the help text, the optional error and progress bar, the list and a pinned
    // Add button, in that order.
    Column(
        modifier = modifier
            .fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // While a connection is active, the help line changes to explain the connected-state
        // limits instead of the general help text.
        Text(
            text = if (connectionActive) stringResource(R.string.workflow_edit_connected) else stringResource(R.string.saved_connections_help),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp)
        )
        // The error text comes from the parent and stays visible until the next select or delete
        // clears it.
        errorMessage?.let {
            Text(
                text = it,
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.padding(horizontal = 20.dp)
            )
        }
        // The bar shows whenever the list is locked. This covers a running switch or delete, and
        // also a VPN status that blocks editing.
        if (mutationLocked) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        // weight(1f) gives the list all the height left over, which keeps the Add button pinned at
        // the bottom however long the list is.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .testTag("saved-connections-list"),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // With an empty list, only this message item is emitted, because items() below then
            // adds no rows.
            if (snapshots.isEmpty()) {
                item {
                    Text(
                        text = stringResource(R.string.saved_connections_empty),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            // Rows are keyed by snapshot id, so ids must be unique within the list: LazyColumn
            // rejects duplicate keys. A row's menu state follows its id when the list order
            // changes.
            items(snapshots, key = { it.id }) { snapshot ->
                val menuExpanded = actionSheetSnapshotId == snapshot.id
                ElevatedCard(
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Row(
                        modifier = Modifier.padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The active snapshot gets a check icon and every other snapshot gets a
                        // history icon.
                        Icon(
                            imageVector = if (snapshot.id == activeId) Icons.Default.Check else Icons.Default.History,
                            contentDescription = null
                        )
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(
                                snapshot.name.ifBlank {
                                    stringResource(R.string.connection_default_name)
                                },
                                style = MaterialTheme.typography.titleSmall,
                                fontWeight = FontWeight.Bold
                            )
                            // SavedConnectionRoute is placed under the name so the route lines
                            // line up with the title.
                            SavedConnectionRoute(snapshot)
                            // The "current" label takes precedence, so the active snapshot never
                            // shows the upgrade notice even when requiresUpgrade is true.
                            if (snapshot.id == activeId) {
                                Text(
                                    text = stringResource(R.string.connection_status_current),
                                    color = crimsonContainer,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            } else if (requiresUpgrade) {
                                Text(
                                    text = stringResource(R.string.connection_status_requires_upgrade),
                                    color = MaterialTheme.colorScheme.error,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                        Row {
                            // Examples: the active card while connected is disabled; the active
                            // card while disconnected is labelled test and calls onConnect; any
                            // other card calls onSelect whenever the list is not locked. If
                            // onConnect is null, the active card's click does nothing.
                            OutlinedButton(
                                enabled = !mutationLocked && (!connectionActive || snapshot.id != activeId),
                                onClick = {
                                    if (snapshot.id == activeId) onConnect?.invoke(snapshot)
                                    else onSelect(snapshot)
                                },
                                modifier = Modifier
                                    .testTag("saved-connection-${snapshot.id}-select")
                            ) {
                                // The label follows the same active-snapshot test as the click
                                // handler, so the text always matches the action the button takes.
                                Text(
                                    if (snapshot.id == activeId) {
                                        stringResource(R.string.workflow_test)
                                    } else {
                                        stringResource(R.string.workflow_switch_connect)
                                    }
                                )
                            }
                            // The Box anchors the dropdown to the overflow button, so the menu
                            // opens next to the row it belongs to.
                            Box {
                                IconButton(
                                    enabled = !mutationLocked,
                                    onClick = { actionSheetSnapshotId = snapshot.id },
                                    modifier = Modifier
                                        .testTag("saved-connection-${snapshot.id}-actions")
                                ) {
                                    Icon(
                                        imageVector = Icons.Default.MoreVert,
                                        contentDescription = null,
                                        tint = LocalContentColor.current
                                    )
                                }
                                // The menu is expanded only for the row whose id matches
                                // actionSheetSnapshotId. Dismissing it clears that id.
                                DropdownMenu(
                                    expanded = menuExpanded,
                                    onDismissRequest = { actionSheetSnapshotId = null }
                                ) {
                                    // Opening a snapshot for editing is blocked only by the lock,
                                    // not by an active connection.
                                    DropdownMenuItem(
                                        text = { Text(stringResource(R.string.saved_connection_open)) },
                                        enabled = !mutationLocked,
                                        onClick = {
                                            actionSheetSnapshotId = null
                                            onEdit(snapshot)
                                        }
                                    )
                                    // Delete is disabled while a connection is active. Picking it
                                    // only opens the confirmation dialog; the delete itself runs
                                    // from that dialog.
                                    DropdownMenuItem(
                                        text = {
                                            Text(
                                                stringResource(R.string.saved_connection_delete_confirm),
                                                color = MaterialTheme.colorScheme.error
                                            )
                                        },
                                        enabled = !connectionActive && !mutationLocked,
                                        onClick = {
                                            actionSheetSnapshotId = null
                                            deleteSnapshotId = snapshot.id
                                        }
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
        // The Surface elevation sets the Add button apart from the list that scrolls behind it.
        Surface(
            shadowElevation = 3.dp
        ) {
            // The click checks the lock again in addition to enabled, so a click handled after the
            // lock turns on still does not start a new snapshot.
            Button(
                enabled = !mutationLocked,
                onClick = { if (!mutationLocked) onAdd() },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
                    .heightIn(min = 48.dp)
                    .testTag("saved-add"),
                colors = ButtonDefaults.buttonColors(
                    containerColor = crimsonContainer,
                    contentColor = if (isDarkTheme) Color(0xFF052844) else Color.White
                )
            ) {
                // The icon and label sit side by side in the button's content row.
                Icon(Icons.Default.Add, contentDescription = null)
                Text(stringResource(R.string.saved_connections_add))
            }
        }
    }
}

/**
 * Shows either one "automatic" line, or the primary location (with a role title when a secondary
 * server is used) followed by the secondary location, then an optional destination line. A
 * location stored as "Auto" is shown as the localized automatic text.
 */
@Composable
internal fun SavedConnectionRoute(snapshot: SerializableSnapshotConfig) {
    // The localized automatic text is resolved once and reused for the all-automatic case and for
    // each "Auto" location.
    val allAutomatic = stringResource(R.string.automatic)
    // When every server is automatic, a single line is shown and the per-server lines are skipped.
    if (snapshot.allServersAutomatic) {
        Text(
            text = allAutomatic,
            style = MaterialTheme.typography.bodyMedium
        )
    } else {
        // takeUnless turns an "Auto" location into null, which the elvis operator then replaces
        // with the localized text.
        val primaryLocation = snapshot.selectedPrimaryServer.location
            .takeUnless { it == "Auto" } ?: allAutomatic
        Text(
            text = if (snapshot.usesSecondaryServer) {
                // The role title comes from serverRoleTitleResource with false for the primary
                // server and true for the secondary one. With one server, only the bare location
                // is shown.
                stringResource(serverRoleTitleResource(snapshot.nodeMode, false)) +
                    " · $primaryLocation"
            } else primaryLocation,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = MaterialTheme.typography.bodyMedium
        )
        // The secondary line is drawn only under the same usesSecondaryServer condition that added
        // the role title to the primary line.
        if (snapshot.usesSecondaryServer) {
            val secondaryLocation = snapshot.selectedSecondaryServer.location
                .takeUnless { it == "Auto" } ?: allAutomatic
            Text(
                text = stringResource(serverRoleTitleResource(snapshot.nodeMode, true)) +
                    " · $secondaryLocation",
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
    // A missing destination hint, or one whose location is "Unknown", is shown as the
    // choose-destination prompt instead.
    if (snapshot.supportsDestination) {
        Text(
            text = "${stringResource(R.string.editor_destination)} · " +
                (snapshot.destinationHint?.location?.takeIf { it != "Unknown" } ?: stringResource(R.string.editor_choose_destination)),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
