/*
 * Shows the editor for a candidate connection snapshot held by the view model, and applies it when
 * the user saves. Edits go through the view model's candidate snapshot. Saving launches a
 * coroutine that calls applyConnection, and while it runs a progress view with a cancel action
 * replaces the editor. The isConnecting and connectionJob state values link the save coroutine,
 * the back handler and the progress view. On success the candidate is cleared and navigation pops
 * back; on failure the returned message is shown as a local error.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import net.welvilin.vpn.ng.serializable.hasPaidNodeAccess
import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig
import net.welvilin.vpn.ng.ui.main.UiMainBackHandler
import net.welvilin.vpn.ng.ui.main.dashboard.UiConnectionChangeProgress
import net.welvilin.vpn.ng.ui_model.UiModelAppView

@Composable
fun UiMainDashboardSnapshotNewOrEditScreen(
    viewModel: UiModelAppView,
    navController: NavHostController,
    snackbarHostState: SnackbarHostState,
    modifier: Modifier = Modifier,
) {
    val candidateSnapshot by viewModel.candidateSnapshot.collectAsState()
    val uiState by viewModel.uiState.collectAsState()
    val userInfo by viewModel.userInfo.collectAsState()
    // With no candidate snapshot the screen returns early, after collecting state, and renders
    // nothing.
    val connectionState = candidateSnapshot ?: return

    var isConnecting by remember { mutableStateOf(false) }
    var connectionJob by remember { mutableStateOf<Job?>(null) }
    var showExitDialog by remember { mutableStateOf(false) }
    var localError by remember { mutableStateOf<String?>(null) }

    // Editing needs both no save in flight and a VPN status that allows edits; either one alone
    // blocks changes.
    val canEditNow = !isConnecting && uiState.vpnStatus.canEdit
    val coroutineScope = rememberCoroutineScope()

    fun handleExit() {
        viewModel.clearCandidateSnapshot()
        navController.popBackStack()
    }

    // Any change to the snapshot hides the previous save error, so a stale message never sits
    // beside edited values.
    LaunchedEffect(connectionState) { localError = null }

    // The checks run in order: a running save is cancelled first, then unsaved changes ask for
    // confirmation, and only a clean, idle editor exits directly.
    UiMainBackHandler(onBack = {
        if (isConnecting) {
            connectionJob?.cancel()
        } else if (viewModel.hasUnsavedSnapshotChanges()) {
            showExitDialog = true
        } else {
            handleExit()
        }
    })

    if (showExitDialog) {
        AlertDialog(
            onDismissRequest = { showExitDialog = false },
            confirmButton = {
                TextButton(onClick = { handleExit() }) {
                    Text("Yes")
                }
            },
            dismissButton = {
                TextButton(onClick = { showExitDialog = false }) {
                    Text("No")
                }
            },
            title = {
                Text("Discard Changes?")
            },
            text = {
                Text("You have unsaved changes. Are you sure you want to discard them?")
            }
        )
    }

    if (isConnecting) {
        UiConnectionChangeProgress(viewModel) {
            connectionJob?.cancel()
        }
    } else {
        val vpnIsActive = uiState.vpnIsActive
        // If user info is not loaded yet, the secondary node is not restricted; it is restricted
        // only when the user is known to lack paid node access.
        val restrictSecondaryNode = userInfo?.let { !it.hasPaidNodeAccess } ?: false

        // Updaters are dropped silently while editing is not allowed, so the candidate snapshot
        // stays unchanged during a save or a non-editable VPN status.
        val handleUpdate = { updater: (SerializableSnapshotConfig) -> SerializableSnapshotConfig ->
            if (canEditNow) {
                viewModel.updateCandidateSnapshotField(updater)
            }
        }

        UiConnectionEditorContent(
            viewModel = viewModel,
            navController = navController,
            connectionState = connectionState,
            modifier = modifier,
            isEditable = canEditNow,
            isMetering = isConnecting,
            vpnIsActive = vpnIsActive,
            restrictSecondaryNode = restrictSecondaryNode,
            errorMessage = localError,
            onNameUpdateSuggested = handleUpdate,
            onPrimaryNodeSelect = {
                navController.navigate("DashboardSnapshotNodeSelectionOne")
            },
            onSecondaryNodeSelect = {
                navController.navigate("DashboardSnapshotNodeSelectionOne?isSecondary=true")
            },
            onDstHintSelect = {
                navController.navigate("DashboardSnapshotNodeSelectionDestinationHint")
            },
            onProtectedAppSelect = {
                navController.navigate("DashboardSnapshotAppSelection")
            },
            onPathPlanSelect = {
                navController.navigate("DashboardSnapshotNodeSelectionPathCalculation")
            },
            onSaveRequested = {
                if (!isConnecting && uiState.vpnStatus.canEdit) {
                    isConnecting = true
                    // The job is kept in connectionJob, so both the back handler and the progress
                    // view's cancel action can stop it.
                    val job = coroutineScope.launch(Dispatchers.Main.immediate) {
                        try {
                            // Reads the view model's current value instead of the captured one,
                            // which may be older than the latest edit; the captured snapshot is
                            // used only if the candidate was cleared.
                            val finalSnapshot = viewModel.candidateSnapshot.value ?: connectionState
                            // An already connected VPN is applied as a reconnection rather than a
                            // fresh connection.
                            val isReconnection = uiState.vpnIsConnected
                            val result = viewModel.applyConnection(
                                snapshot = finalSnapshot,
                                reconnect = isReconnection
                            )

                            // The first component of the result is the success flag and the second
                            // is the error text shown on failure.
                            if (result.first) {
                                // Opened from the connection details: go straight back to the dashboard.
                                if (navController.previousBackStackEntry?.destination?.route == "ConnectionDetails") {
                                    viewModel.clearCandidateSnapshot()
                                    navController.popBackStack("Dashboard", inclusive = false)
                                } else {
                                    handleExit()
                                }
                            } else {
                                localError = result.second
                            }
                        } finally {
                            // Runs on success, failure and cancellation alike, so the editor
                            // always replaces the progress view afterwards.
                            isConnecting = false
                        }
                    }
                    connectionJob = job
                }
            }
        )
    }
}
