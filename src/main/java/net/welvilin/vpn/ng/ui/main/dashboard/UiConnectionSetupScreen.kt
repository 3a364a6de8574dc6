/*
 * Runs a step-by-step connection setup wizard that edits the view model's candidate snapshot:
 * scope, then the app list (for per-app mode), then provider, then a free server, region or relay
 * server, then a review screen with a connect button. The current step and a JSON copy of the
 * draft are saved across recreation, and the draft is re-applied once the stored snapshots have
 * loaded. Back presses move one step back, or ask before discarding unsaved changes. While a
 * connection is being prepared, the wizard is replaced by a progress view, the screen stays on,
 * and back cancels the job and returns to Dashboard.
 */
package net.welvilin.vpn.ng.ui.main.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import net.welvilin.vpn.ng.MainActivity
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.serializable.FreeVpnServer
import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig
import net.welvilin.vpn.ng.serializable.SerializableSnapshotVpnMode
import net.welvilin.vpn.ng.serializable.hasPaidNodeAccess
import net.welvilin.vpn.ng.serializable.isPbeNode
import net.welvilin.vpn.ng.serializable.usesAutomaticServer
import net.welvilin.vpn.ng.serializable.withAutomaticServers
import net.welvilin.vpn.ng.serializable.withFreeVpnServer
import net.welvilin.vpn.ng.ui.main.UiMainBackHandler
import net.welvilin.vpn.ng.ui.main.dashboard.snapshot.app_selection.UiMainDashboardSnapshotAppSelectionScreen
import net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection.UiFreeVpnServerPicker
import net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection.UiMainDashboardSnapshotNodeSelectionCombinationPickOneScreen
import net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection.UiMainDashboardSnapshotNodeSelectionDestinationHintPickOneScreen
import net.welvilin.vpn.ng.ui_model.UiModelAppView

@Composable
fun UiConnectionSetupScreen(
    viewModel: UiModelAppView,
    navController: NavHostController,
    loadFreeServers: suspend () -> List<FreeVpnServer> = connectionSetupServerFetcher
) {
    val settings by viewModel.candidateSnapshot.collectAsState()
    val userInfo by viewModel.userInfo.collectAsState()
    val automaticRoutes by viewModel.automaticRouteState.collectAsState()
    // A missing `userInfo` counts as not a guest, so guest-only limits apply only once user info
    // has loaded without paid node access.
    val isGuest = userInfo != null && !userInfo!!.hasPaidNodeAccess
    // Both `step` and `initialDraft` survive recreation, while `loaded` does not, so after
    // recreation the loading effect runs again and restores the draft.
    var step by rememberSaveable { mutableStateOf(SetupStep.SCOPE) }
    var initialDraft by rememberSaveable { mutableStateOf<String?>(null) }
    var loaded by remember { mutableStateOf(false) }
    // The `MutableState` holder is kept alongside the delegate so it can be handed to
    // `prepareAndConnect`, which updates it from the coroutine.
    val connectingState = remember { mutableStateOf(false) }
    var connecting by connectingState
    // True once the settings are saved, while the route may still be prepared.
    val vpnStartedState = remember { mutableStateOf(false) }
    var vpnStarted by vpnStartedState
    // Held so that `closeSetup` can cancel a connection still in progress.
    var connectionJob by remember { mutableStateOf<Job?>(null) }
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    var showDiscard by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val mainActivity = context.getActivity() as? MainActivity
    val currentView = LocalView.current
    // Keyed on `connecting`: the screen is held on while connecting, and the earlier
    // `keepScreenOn` value comes back when the flag changes or this screen leaves composition.
    DisposableEffect(connecting) {
        val previous = currentView.keepScreenOn
        if (connecting) currentView.keepScreenOn = true
        onDispose { currentView.keepScreenOn = previous }
    }
    // Suspends until `snapshotsLoaded` emits true, and only then checks for a candidate, so an
    // existing candidate is not replaced by a new snapshot.
    LaunchedEffect(Unit) {
        viewModel.snapshotsLoaded.first { it }
        if (settings == null) {
            viewModel.startNewSnapshot()
            // Replaces the freshly started snapshot wholesale with the decoded draft, ignoring the
            // value passed to the update lambda.
            initialDraft?.let { draft ->
                viewModel.updateCandidateSnapshotField {
                    Json.decodeFromString<SerializableSnapshotConfig>(draft)
                }
            }
        }
        loaded = true
    }
    // The `loaded` gate keeps the new empty snapshot from overwriting the saved draft before the
    // loading effect has applied it; after that, each edit is re-encoded.
    LaunchedEffect(settings, loaded) {
        if (loaded) settings?.let {
            initialDraft = Json.encodeToString<SerializableSnapshotConfig>(it)
        }
    }
    // Discards the draft and pops one entry; it is used only when nothing needs saving or the user
    // confirmed the discard.
    fun leave() {
        viewModel.clearCandidateSnapshot()
        navController.popBackStack()
    }
    // Cancels the connection job and pops back to the "Dashboard" entry, keeping that entry. The
    // candidate snapshot is not cleared here.
    fun closeSetup() {
        connectionJob?.cancel()
        navController.popBackStack("Dashboard", false)
    }
    UiMainBackHandler {
        // During connecting, back leaves the setup entirely instead of stepping back.
        if (connecting) {
            closeSetup()
        } else {
            error = null
            when (step) {
                SetupStep.SCOPE -> { if (viewModel.hasUnsavedSnapshotChanges()) showDiscard = true else leave(); step = SetupStep.SCOPE }
                SetupStep.APPS -> step = SetupStep.SCOPE
                // Full-VPN mode skipped the app list, so back from PROVIDER goes to SCOPE; per-app
                // mode returns to APPS.
                SetupStep.PROVIDER -> step = if (settings?.vpnMode == SerializableSnapshotVpnMode.SERIALIZABLE_SNAPSHOT_VPN_MODE_FULL_VPN) SetupStep.SCOPE else SetupStep.APPS
                SetupStep.FREE_SERVER -> step = SetupStep.PROVIDER
                SetupStep.REGION, SetupStep.SERVER -> step = SetupStep.PROVIDER
                // Back from review goes to whichever picker produced the selection: FREE_SERVER if
                // a free server is set, REGION for an automatic server, otherwise SERVER.
                SetupStep.REVIEW -> step = when { settings?.freeVpnServer != null -> SetupStep.FREE_SERVER; settings?.usesAutomaticServer == true -> SetupStep.REGION; else -> SetupStep.SERVER }
            }
        }
    }
    // Confirming calls `leave`, which clears the candidate and pops the screen. The dialog is
    // drawn before the early return below, so it can appear even while content is not ready.
    if (showDiscard) AlertDialog(onDismissRequest = { showDiscard = false }, confirmButton = { TextButton(onClick = ::leave) { Text(stringResource(R.string.discard)) } }, dismissButton = { TextButton(onClick = { showDiscard = false }) { Text(stringResource(android.R.string.cancel)) } }, title = { Text(stringResource(R.string.discard_changes_title)) }, text = { Text(stringResource(R.string.discard_changes_message)) })
    // Copied into a local so the null check smart-casts it for the step content below.
    val current = settings
    // Nothing else is drawn until the draft has been restored and a candidate exists.
    if (!loaded || current == null) {
        return
    } else if (connecting) {
        UiConnectionPreparationContent(automaticRoutes, vpnStarted, ::closeSetup)
    } else {
        Column(modifier = Modifier.fillMaxSize()) {
            // The last connection error is shown above whatever step is current, and it is cleared
            // on every back press.
            error?.let { Text(it, modifier = Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error) }
            when (step) {
                // Picking a scope always resets `perAppReverseSelection` to false.
                SetupStep.SCOPE -> UiConnectionScopeContent(allowNavigation = !connecting) { fullVpn -> viewModel.updateCandidateSnapshotField {
                    it.copy(
                        vpnMode = if (fullVpn) SerializableSnapshotVpnMode.SERIALIZABLE_SNAPSHOT_VPN_MODE_FULL_VPN
                        else SerializableSnapshotVpnMode.SERIALIZABLE_SNAPSHOT_VPN_MODE_PER_APP_VPN,
                        perAppReverseSelection = false
                    )
                }
                step = if (fullVpn) SetupStep.PROVIDER else SetupStep.APPS
                }
                // This picker's `onBack` callback moves forward to PROVIDER, and its done button
                // is labelled as continue.
                SetupStep.APPS -> UiMainDashboardSnapshotAppSelectionScreen(viewModel = viewModel, navController = navController, modeSwitch = false, doneVisible = !connecting, onBack = { step = SetupStep.PROVIDER }, doneLabel = R.string.workflow_continue)
                // `previous` is built from `current` with the free server removed, so
                // `nextRelayStep` sees that state without waiting for the updated candidate to
                // flow back. The card's guest styling reads `userInfo.guest`, while `isGuest`
                // comes from `hasPaidNodeAccess`.
                SetupStep.PROVIDER -> UiConnectionProviderContent(allowNavigation = !connecting, onRelay = {
                    val previous = current.copy(freeVpnServer = null)
                    viewModel.updateCandidateSnapshotField { it.copy(freeVpnServer = null) }
                    step = nextRelayStep(isGuest, previous)
                }, onFreeVpn = { step = SetupStep.FREE_SERVER }, guest = userInfo?.guest == true)
                SetupStep.FREE_SERVER -> UiFreeVpnServerPicker(server = current.freeVpnServer, connected = !connecting, onSelected = { viewModel.updateCandidateSnapshotField { snapshot -> snapshot.withFreeVpnServer(it) }; step = SetupStep.REVIEW }, loadServers = loadFreeServers)
                // Choosing a region switches the snapshot to automatic servers before setting the
                // destination hint; the help action opens the manual server list instead.
                SetupStep.REGION -> UiMainDashboardSnapshotNodeSelectionDestinationHintPickOneScreen(viewModel = viewModel, navController = navController, modifier = Modifier.weight(1f), enabled = !connecting, onSelected = { viewModel.updateCandidateSnapshotField { snapshot -> snapshot.withAutomaticServers().copy(destinationHint = it) }; step = SetupStep.REVIEW }, onRegionHelp = { step = SetupStep.SERVER })
                // A server whose location is exactly "Auto" still needs a destination hint, so it
                // leads to REGION; any other server goes straight to review.
                SetupStep.SERVER -> UiMainDashboardSnapshotNodeSelectionCombinationPickOneScreen(viewModel = viewModel, navController = navController, canEdit = !connecting, onServerSelected = { server -> viewModel.updateCandidateSnapshotField { it.copy(selectedPrimaryServer = server) }; step = if (server.location == "Auto") SetupStep.REGION else SetupStep.REVIEW }, showTabs = false)
                SetupStep.REVIEW -> {
                    // `weight(1f)` lets the review body scroll while the connect bar below stays
                    // pinned at the bottom.
                    Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                        Text(stringResource(R.string.workflow_review_title), style = MaterialTheme.typography.headlineSmall)
                        Text(stringResource(R.string.connection_apps), style = MaterialTheme.typography.labelLarge)
                        UiSelectedAppsSummary(current)
                        if (current.vpnMode == SerializableSnapshotVpnMode.SERIALIZABLE_SNAPSHOT_VPN_MODE_FULL_VPN) Text(stringResource(R.string.workflow_scope_all_help), style = MaterialTheme.typography.bodyMedium)
                        TextButton(onClick = { step = SetupStep.SCOPE }, enabled = !connecting) { Text(stringResource(R.string.edit_step)) }
                        Text(
                            text = current.freeVpnServer?.let { "${stringResource(R.string.free_vpn)} · ${it.location}" } ?: if (current.usesAutomaticServer) stringResource(R.string.workflow_auto_recommended) else current.selectedPrimaryServer.location,
                            style = MaterialTheme.typography.titleMedium
                        )
                        // An automatic setup without a destination hint shows an empty line.
                        if (current.usesAutomaticServer) Text(current.destinationHint?.location ?: "")
                        if (current.freeVpnServer != null) Surface(shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.tertiaryContainer) { Text(stringResource(R.string.workflow_temporary_vpn), modifier = Modifier.padding(12.dp)) }
                        TextButton(onClick = {
                            step = when {
                                current.freeVpnServer != null -> SetupStep.FREE_SERVER
                                isGuest -> SetupStep.SERVER
                                else -> SetupStep.REGION
                            }
                        }, enabled = !connecting) { Text(stringResource(R.string.edit_step)) }
                    }
                    // The `!connecting` check repeats the `enabled` flag so that a second tap
                    // before recomposition cannot start a second job. `vpnStarted` and `error` are
                    // reset before launch so that the progress view and label start fresh. The job
                    // runs in the composition's scope.
                    Surface(shadowElevation = 3.dp) { Button(onClick = {
                        if (!connecting) { connecting = true; vpnStarted = false; error = null; connectionJob = scope.launch {
                            // Saves the settings, waits for the route, then returns to Dashboard
                            // and starts the VPN. A failure leaves its message in `error`, and
                            // `connecting` is cleared on every exit.
                            prepareAndConnect(viewModel, current, vpnStartedState, navController, mainActivity, errorState, connectingState)
                        } } }, modifier = Modifier.fillMaxWidth().padding(16.dp).heightIn(min = 52.dp).testTag("setup-connect"), enabled = !connecting) { ConnectButtonLabel(errorState) }
                    }
                }
            }
        }
    }
}

/**
 * Decides where the relay path continues. A non-automatic server with `sid` greater than 0 goes to
 * review if the user is not a guest or the server passes `isPbeNode`. For example, a guest with
 * `sid` 12 on a non-PBE node goes to SERVER, and `sid` 0 sends a guest to SERVER and others to
 * REGION.
 */
private fun nextRelayStep(isGuest: Boolean, settings: SerializableSnapshotConfig): SetupStep = when {
    // A server picked earlier that is still allowed goes straight to review
    !settings.usesAutomaticServer && settings.selectedPrimaryServer.sid > 0 &&
        (!isGuest || settings.selectedPrimaryServer.isPbeNode()) -> SetupStep.REVIEW
    isGuest -> SetupStep.SERVER
    else -> SetupStep.REGION
}

/**
 * Shows the two scope choices as cards and reports `true` for all apps or `false` for selected
 * apps. The cards are disabled when navigation is not allowed.
 */
@Composable
fun UiConnectionScopeContent(allowNavigation: Boolean, onSelected: (Boolean) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp)
    ) {
        Text(
            text = stringResource(R.string.workflow_scope_title),
            style = MaterialTheme.typography.headlineSmall
        )
        // The per-app card (`false`) is listed first and the all-apps card second; each card's
        // test tag and texts follow its flag.
        listOf(false, true).forEach { fullVpn ->
            OutlinedCard(
                onClick = { onSelected(fullVpn) },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag(if (fullVpn) "setup-all-apps" else "setup-selected-apps"),
                enabled = allowNavigation
            ) {
                Column(
                    modifier = Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Text(
                        text = stringResource(
                            if (fullVpn) R.string.workflow_scope_all
                            else R.string.workflow_scope_apps
                        ),
                        style = MaterialTheme.typography.titleLarge
                    )
                    Text(
                        text = stringResource(
                            if (fullVpn) R.string.workflow_scope_all_help
                            else R.string.workflow_scope_apps_help
                        ),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        }
    }
}

/**
 * Shows the relay and free VPN choices as two cards, calling the matching callback. `guest`
 * changes only the relay card's title and help text.
 */
@Composable
fun UiConnectionProviderContent(
    allowNavigation: Boolean,
    onRelay: () -> Unit,
    onFreeVpn: () -> Unit,
    guest: Boolean = false
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp)
    ) {
        Text(
            text = stringResource(R.string.workflow_provider_title),
            style = MaterialTheme.typography.headlineSmall
        )
        OutlinedCard(
            onClick = onRelay,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("setup-relay-vpn"),
            enabled = allowNavigation
        ) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // For guests the relay card is worded as a PBE server choice, with a free-only
                // note instead of the usual relay help.
                Text(
                    text = stringResource(
                        if (guest) R.string.connection_choose_pbe_server
                        else R.string.welvilin_relay_servers
                    ),
                    style = MaterialTheme.typography.titleLarge
                )
                Text(
                    text = stringResource(
                        if (guest) R.string.guest_free_only
                        else R.string.workflow_provider_relay_help
                    ),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
        OutlinedCard(
            onClick = onFreeVpn,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("setup-free-vpn"),
            enabled = allowNavigation
        ) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text(stringResource(R.string.free_vpn), style = MaterialTheme.typography.titleLarge)
                Text(
                    text = stringResource(R.string.workflow_provider_free_help),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}
