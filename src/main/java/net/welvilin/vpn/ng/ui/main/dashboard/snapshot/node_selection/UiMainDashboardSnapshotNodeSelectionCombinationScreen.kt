/*
 * Edits the node combination of the view model's candidate snapshot. It seeds local states from
 * the candidate, shows them through a content composable, and links to the one-server screen for
 * each server. The destinationHint state is shared with the hint content, and an effect writes
 * each chosen hint back into the candidate at once. Save checks for identical servers and then for
 * a missing destination before writing the hint again and navigating up.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.serializable.SerializableDestinationHint
import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig
import net.welvilin.vpn.ng.serializable.SerializableSnapshotNodeMode
import net.welvilin.vpn.ng.ui.main.dashboard.snapshot.modeTitleResource
import net.welvilin.vpn.ng.ui_model.UiModelAppView

/**
 * Overview of the candidate's servers and destination. Servers are chosen on the one-server
 * screen; the destination chosen here goes into the candidate snapshot at once.
 */
@Composable
fun UiMainDashboardSnapshotNodeSelectionCombinationScreen(
    viewModel: UiModelAppView,
    navController: NavHostController,
    snackbarHostState: SnackbarHostState,
    modifier: Modifier = Modifier,
) {
    // candidate is null until the view model has one; the screen then renders a default snapshot,
    // but Save stays disabled.
    val candidate by viewModel.candidateSnapshot.collectAsState()
    val snapshot = candidate ?: SerializableSnapshotConfig()
    val coroutineScope = rememberCoroutineScope()
    // Only these two modes show the secondary-server link and run the identical-server check.
    val isAdvancedOrMultiPath =
        snapshot.nodeMode == SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_ADVANCED ||
            snapshot.nodeMode == SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_MULTI_PATH
    // The destination decides the route only where a server is picked automatically.
    val shouldShowDestinationHint =
        snapshot.selectedPrimaryServer.location == "Auto" ||
            (isAdvancedOrMultiPath && snapshot.selectedSecondaryServer.location == "Auto")
    // The resolved text keys the state below, so a locale change re-seeds it as well as a mode
    // change.
    val nodeModeText = stringResource(modeTitleResource(snapshot.nodeMode))
    // Re-seeded whenever the candidate changes, for example after a server was picked.
    val selectedNodeMode = remember(nodeModeText) { mutableStateOf(nodeModeText) }
    // Keyed on the snapshot's own value, so a new server from the view model replaces any local
    // value.
    val selectedPrimaryServer = remember(snapshot.selectedPrimaryServer) { mutableStateOf(snapshot.selectedPrimaryServer) }
    val selectedSecondaryServer = remember(snapshot.selectedSecondaryServer) { mutableStateOf(snapshot.selectedSecondaryServer) }
    // A null hint becomes the createUnknown placeholder; the code below treats a location of
    // "Unknown" as no destination chosen.
    val destinationHint = remember(snapshot.destinationHint) {
        mutableStateOf(snapshot.destinationHint ?: SerializableDestinationHint.createUnknown())
    }
    // Written as the editor's other parts write theirs, so it survives the trip to the one-server screen.
    LaunchedEffect(destinationHint.value) {
        // The placeholder is never written, so it can't overwrite a stored hint; each new hint
        // value restarts the effect.
        if (destinationHint.value.location != "Unknown") viewModel.updateCandidateSnapshotField { it.copy(destinationHint = destinationHint.value) }
    }
    // Resolved during composition because stringResource is composable and can't run inside the
    // click's coroutine.
    val errorIdenticalServersText = stringResource(R.string.error_identical_servers)
    val errorUnknownDestinationText = stringResource(R.string.error_unknown_destination)

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Receives the MutableState holders, so Save reads whatever they hold at click time.
        UiMainDashboardSnapshotNodeSelectionCombinationContent(
            isAdvancedOrMultiPath,
            shouldShowDestinationHint,
            selectedNodeMode,
            selectedPrimaryServer,
            selectedSecondaryServer,
            destinationHint,
        )
        // The primary link passes no isSecondary flag; a server picked there returns through the
        // candidate snapshot and the keyed states above.
        TextButton(
            onClick = { navController.navigate("DashboardSnapshotNodeSelectionOne") },
            content = WorkflowManualServerText,
        )
        if (isAdvancedOrMultiPath) {
            TextButton(onClick = { navController.navigate("DashboardSnapshotNodeSelectionOne?isSecondary=true") }) {
                Text(stringResource(R.string.secondary_server_selection))
            }
        }
        if (shouldShowDestinationHint) {
            UiMainDashboardSnapshotNodeSelectionDestinationHintContent(viewModel, navController, snackbarHostState, destinationHint)
        }
        // E.g. advanced mode with a concrete primary and a secondary of the same sid shows the
        // identical-servers snackbar and saves nothing; two Auto servers skip that check because
        // the primary's location is Auto.
        Button(
            onClick = {
                val primary = selectedPrimaryServer.value
                when {
                    // The same concrete server can't carry both roles.
                    isAdvancedOrMultiPath && primary.location != "Auto" &&
                        primary.sid == selectedSecondaryServer.value.sid ->
                        coroutineScope.launch { showErrorIdenticalServersSnackbar(snackbarHostState, errorIdenticalServersText) }
                    // Reached only when the server check passed, so at most one snackbar shows per
                    // click.
                    shouldShowDestinationHint && destinationHint.value.location == "Unknown" ->
                        coroutineScope.launch { showErrorUnknownDestinationSnackbar(snackbarHostState, errorUnknownDestinationText) }
                    else -> {
                        // Writes the hint even when no destination was needed, which can store the
                        // Unknown placeholder that the effect above skips.
                        viewModel.updateCandidateSnapshotField { it.copy(destinationHint = destinationHint.value) }
                        navController.navigateUp()
                    }
                }
            },
            enabled = candidate != null,
            modifier = Modifier.fillMaxWidth().testTag("node-combination-save"),
        ) {
            Text(stringResource(R.string.save))
        }
    }
}
