/*
 * Lets the user edit a candidate snapshot for a quick connection and then apply it, reusing the
 * app, node and destination pickers. Once snapshots are loaded, the editing session is started.
 * Each picker callback rewrites the candidate through updateCandidateSnapshotField. applyCurrent
 * then does one of three things: it opens connection setup, switches to the destination picker, or
 * runs applyConnection in a coroutine. A successful apply clears the candidate and pops back to
 * Dashboard. initialized and choosingDestination survive recreation because they are saveable,
 * while the applying flag, the job and the error text are lost with the composition.
 */
package net.welvilin.vpn.ng.ui.main.dashboard

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.navigation.NavHostController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.serializable.needsDestination
import net.welvilin.vpn.ng.serializable.withFreeVpnServer
import net.welvilin.vpn.ng.tunnel.TunnelPhase
import net.welvilin.vpn.ng.ui.main.UiMainBackHandler
import net.welvilin.vpn.ng.ui.main.dashboard.snapshot.app_selection.UiMainDashboardSnapshotAppSelectionScreen
import net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection.UiMainDashboardSnapshotNodeSelectionCombinationPickOneScreen
import net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection.UiMainDashboardSnapshotNodeSelectionDestinationHintPickOneScreen
import net.welvilin.vpn.ng.ui_model.UiModelAppView

/**
 * Quick-connection editor that reuses the snapshot app and node pickers.
 *
 * `initiallyEditing` opens the editor directly on the destination picker; back then does not
 * return from the destination picker to the node picker.
 */
@Composable
fun UiQuickConnectionScreen(
    viewModel: UiModelAppView,
    navController: NavHostController,
    showAppSelection: Boolean = false,
    initiallyEditing: Boolean = false,
    useSecondNode: Boolean = false,
    allowEmptyNode: Boolean = false,
) {
    val candidate by viewModel.candidateSnapshot.collectAsState()
    val uiState by viewModel.uiState.collectAsState()
    val active by viewModel.activeSnapshot.collectAsState()
    // Being saveable means startQuickConnectionEdit is not called again after recreation while a
    // candidate still exists.
    var initialized by rememberSaveable { mutableStateOf(false) }
    var choosingDestination by rememberSaveable { mutableStateOf(initiallyEditing) }
    var applying by remember { mutableStateOf(false) }
    var applyJob by remember { mutableStateOf<Job?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var discardWarning by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // With a Unit key this runs once each time the screen enters composition. It suspends until
    // snapshotsLoaded emits true, and only then reads candidate.
    LaunchedEffect(Unit) {
        viewModel.snapshotsLoaded.first { it }
        // A missing candidate restarts the edit even when initialized is already true.
        if (!initialized || candidate == null) viewModel.startQuickConnectionEdit()
        initialized = true
    }

    // Editing is locked while an apply is in flight, or while the tunnel status forbids it.
    val canEdit = !applying && uiState.vpnStatus.canEdit
    // When the tunnel is connected, this selects the reconnect label and is passed as the
    // reconnect flag to applyConnection.
    val needsReconnect = uiState.vpnStatus.phase == TunnelPhase.CONNECTED
    // The candidate is cleared before the route is popped. Popping to "Dashboard" with inclusive
    // false keeps the Dashboard entry on the stack.
    val close: () -> Unit = {
        viewModel.clearCandidateSnapshot()
        navController.popBackStack("Dashboard", inclusive = false)
    }
    // The branches are checked in priority order: cancel a running apply, leave the destination
    // picker, warn about unsaved changes, close. For example, with initiallyEditing true,
    // choosingDestination true and no changes, back closes the screen.
    val back: () -> Unit = {
        when {
            // Cancelling makes the job's finally block reset applying, so the editor reappears.
            applying -> applyJob?.cancel()
            choosingDestination && !initiallyEditing -> {
                choosingDestination = false
                error = null
            }
            // The dialog's confirm button calls close, which discards the candidate.
            viewModel.hasUnsavedSnapshotChanges() -> discardWarning = true
            else -> close()
        }
    }
    UiMainBackHandler(back)

    if (discardWarning) {
        AlertDialog(
            onDismissRequest = { discardWarning = false },
            confirmButton = { TextButton(onClick = close) { Text(stringResource(R.string.dialog_discard_confirm)) } },
            dismissButton = { TextButton(onClick = { discardWarning = false }) { Text(stringResource(R.string.dialog_cancel)) } },
            title = { Text(stringResource(R.string.dialog_discard_title)) },
            text = { Text(stringResource(R.string.dialog_discard_message)) },
        )
    }

    // No active snapshot gives "continue", a connected tunnel gives "apply and reconnect", and
    // anything else gives "apply".
    val continueLabel = when {
        active == null -> R.string.workflow_continue
        needsReconnect -> R.string.workflow_apply_reconnect
        else -> R.string.workflow_apply
    }
    // Nothing happens when canEdit is false or when there is no candidate.
    val applyCurrent = {
        if (canEdit) candidate?.let { pending ->
            if (active == null) {
                // The current destination is popped inclusively, so back from connection setup
                // does not return here. The candidate is not cleared on this path.
                navController.navigate("ConnectionSetup") {
                    popUpTo(navController.currentDestination!!.id) { inclusive = true }
                }
            } else if (pending.needsDestination) {
                // On the next press, once a hint has been set and needsDestination no longer
                // holds, the apply branch runs.
                choosingDestination = true
            } else {
                applying = true
                error = null
                // The coroutine starts on Main.immediate, so the state writes stay on the main
                // thread. The result's first value is a success flag and its second value is the
                // error text.
                applyJob = scope.launch(Dispatchers.Main.immediate) {
                    try {
                        val result = viewModel.applyConnection(pending, reconnect = needsReconnect)
                        if (result.first) close() else error = result.second
                    } finally {
                        // This runs on failure and on cancellation as well, so the progress screen
                        // never stays up after the job ends.
                        applying = false
                    }
                }
            }
        }
    }

    // While applying, a progress screen replaces the editor, and its cancel action cancels the
    // job.
    if (applying) {
        UiConnectionChangeProgress(viewModel) { applyJob?.cancel() }
    } else Column(Modifier.fillMaxSize()) {
        if (applying) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (needsReconnect) Text(
            text = stringResource(R.string.workflow_edit_connected),
            modifier = Modifier.padding(16.dp),
            style = MaterialTheme.typography.bodySmall,
        )
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp)) }
        // The pickers are held back until initialization has finished and a candidate exists.
        if (initialized && candidate != null) {
            if (choosingDestination) {
                UiMainDashboardSnapshotNodeSelectionDestinationHintPickOneScreen(
                    viewModel = viewModel,
                    navController = navController,
                    modifier = Modifier.weight(1f),
                    enabled = canEdit,
                    onSelected = { hint ->
                        viewModel.updateCandidateSnapshotField { it.copy(destinationHint = hint) }
                        error = null
                    },
                )
            } else if (showAppSelection) {
                // The app-selection screen shows the apply action in its own bottom bar.
                UiMainDashboardSnapshotAppSelectionScreen(
                    viewModel = viewModel,
                    navController = navController,
                    modifier = Modifier.weight(1f),
                    modeSwitch = true,
                    doneVisible = canEdit,
                    onBack = applyCurrent,
                    doneLabel = continueLabel,
                )
            } else {
                UiMainDashboardSnapshotNodeSelectionCombinationPickOneScreen(
                    viewModel = viewModel,
                    navController = navController,
                    modifier = Modifier.weight(1f),
                    isSecondary = useSecondNode,
                    canEdit = canEdit,
                    onServerSelected = { leaf ->
                        viewModel.updateCandidateSnapshotField {
                            // Picking a primary server clears freeVpnServer, while picking a
                            // secondary server leaves it as it is.
                            if (useSecondNode) it.copy(selectedSecondaryServer = leaf)
                            else it.copy(selectedPrimaryServer = leaf, freeVpnServer = null)
                        }
                        error = null
                    },
                    onFreeServerSelected = { leaf ->
                        viewModel.updateCandidateSnapshotField { it.withFreeVpnServer(leaf) }
                        error = null
                    },
                )
            }

            // The bar is hidden on the app-selection screen because that screen has its own done
            // action. It still appears in the destination picker even when showAppSelection is
            // true.
            if (!showAppSelection || choosingDestination) Surface(shadowElevation = 3.dp) {
                Column(Modifier.fillMaxWidth().padding(16.dp)) {
                    // The button is enabled only if there are unsaved changes or a destination is
                    // still required. With nothing changed and no destination needed, it stays
                    // disabled.
                    Button(
                        onClick = applyCurrent,
                        enabled = canEdit && (viewModel.hasUnsavedSnapshotChanges() || candidate!!.needsDestination),
                        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                    ) {
                        // The "choose destination" text is shown only when an active snapshot
                        // exists and the candidate still needs a destination.
                        Text(
                            stringResource(
                                if (active == null) continueLabel
                                else if (candidate!!.needsDestination) R.string.editor_choose_destination
                                else continueLabel,
                            ),
                        )
                    }
                }
            }
        }
    }
}
