/*
 * Builds the main dashboard screen and its connect button. UiMainDashboardScreen collects the view
 * model's flows and reacts to them: it sends a pending guest to setup, offers undo for connection
 * changes in a snackbar, refreshes system restrictions on resume, polls the tunnel byte counters,
 * and stacks the status, snapshot, capture, credit and warning cards. UiMainDashboardFab picks one
 * label and one click action by walking a priority chain over tunnel phase, recovery, account
 * state and snapshot. Its connect path runs preparation in a cancellable job, and the transition
 * and prepareJob state tie the button to that job. getActivity finds the MainActivity used to
 * start and stop the VPN service.
 */
package net.welvilin.vpn.ng.ui.main.dashboard

import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.navigation.NavHostController
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.welvilin.vpn.ng.MainActivity
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.serializable.needsAccountAction
import net.welvilin.vpn.ng.serializable.needsDestination
import net.welvilin.vpn.ng.singleton.SingletonTunnelStat
import net.welvilin.vpn.ng.tunnel.AutomaticRoutePhase
import net.welvilin.vpn.ng.tunnel.PacketCapture
import net.welvilin.vpn.ng.tunnel.TunnelPhase
import net.welvilin.vpn.ng.tunnel.TunnelRecovery
import net.welvilin.vpn.ng.tunnel.TunnelResultReceiver
import net.welvilin.vpn.ng.ui.main.UiMainScreenRoute
import net.welvilin.vpn.ng.ui.main.problem_report.ObservePacketCapture
import net.welvilin.vpn.ng.ui_model.UiModelAppView

/**
 * Walks the baseContext chain until it reaches a ComponentActivity. It returns null when the chain
 * ends at a context that is not a ContextWrapper, so callers must handle a missing activity.
 */
fun Context.getActivity(): ComponentActivity? {
    var ctx = this
    while (ctx is ContextWrapper) {
        if (ctx is ComponentActivity) return ctx
        ctx = ctx.baseContext
    }
    return null
}

@Composable
fun UiMainDashboardScreen(
    viewModel: UiModelAppView,
    navController: NavHostController,
    snackbarHostState: SnackbarHostState,
    modifier: Modifier = Modifier,
) {
    val candidateSnapshot by viewModel.candidateSnapshot.collectAsState()
    val scrollState = rememberScrollState()
    val connectionChange by viewModel.connectionChange.collectAsState()
    val scope = rememberCoroutineScope()
    val packetCaptureInfo by viewModel.packetCaptureInfo.collectAsState()
    val uiState by viewModel.uiState.collectAsState()
    val guestSetupPending by viewModel.guestSetupPending.collectAsState()
    val snapshotsLoaded by viewModel.snapshotsLoaded.collectAsState()
    val activeSnapshot by viewModel.activeSnapshot.collectAsState()
    val userInfo by viewModel.userInfo.collectAsState()

    // Keyed on both flags, so the effect runs again when either one changes, and it does nothing
    // until both are true. uiState, activeSnapshot and userInfo are read only at that moment.
    // consumeGuestSetup is called before the check, so the pending request is used up even when no
    // navigation follows.
    LaunchedEffect(guestSetupPending, snapshotsLoaded) {
        if (!guestSetupPending || !snapshotsLoaded) return@LaunchedEffect
        viewModel.consumeGuestSetup()
        if (!uiState.vpnIsActive &&
            (activeSnapshot == null || userInfo.needsAccountAction(activeSnapshot))
        ) {
            // launchSingleTop keeps a second run of this effect from stacking another setup
            // destination.
            navController.navigate("ConnectionSetup") { launchSingleTop = true }
        }
    }

    ObservePacketCapture(viewModel)

    // Resolved during composition because stringResource is composable and cannot be called inside
    // the effect below.
    val applied = stringResource(R.string.workflow_applied)
    val undo = stringResource(R.string.workflow_undo)
    // A new connectionChange restarts this effect. That cancels the snackbar still showing for the
    // previous change, so neither undo nor dismiss runs for it.
    LaunchedEffect(connectionChange) {
        val change = connectionChange ?: return@LaunchedEffect
        val result = snackbarHostState.showSnackbar(
            applied,
            actionLabel = if (change.before == null) null else undo,
            withDismissAction = true,
        )
        // The undo runs in the remembered scope, not the effect's own coroutine. This way it is
        // not cancelled if connectionChange changes while the undo is in progress and the effect
        // restarts. A failed restore shows the returned message.
        if (result == SnackbarResult.ActionPerformed) scope.launch {
            val (restored, message) = viewModel.undoConnectionChange(change)
            if (!restored) snackbarHostState.showSnackbar(message)
        } else {
            // Any result other than the action, including a timeout or a manual dismiss, clears
            // the change.
            viewModel.dismissConnectionChange()
        }
    }

    // Re-reads system restrictions on every resume, so settings changed outside the app show up on
    // return. The pause callback is empty because there is nothing to undo.
    LifecycleResumeEffect(viewModel) {
        viewModel.refreshSystemRestrictions()
        onPauseOrDispose {}
    }

    val singletonTunnelStat = SingletonTunnelStat.getInstance()

    // Polls the counter once a second and starts at 0 until the first read. The loop stops only
    // when the coroutine is cancelled as the screen leaves composition. Received and sent bytes
    // use separate loops.
    val rxBytes by produceState(0L) {
        while (true) {
            value = singletonTunnelStat.getRxBytes()
            delay(1000)
        }
    }
    val txBytes by produceState(0L) {
        while (true) {
            value = singletonTunnelStat.getTxBytes()
            delay(1000)
        }
    }

    // Runs once on first composition and clears any candidate snapshot left from an earlier flow.
    // Later changes to candidateSnapshot do not trigger it again.
    LaunchedEffect(Unit) {
        if (candidateSnapshot != null) {
            viewModel.clearCandidateSnapshot()
        }
    }

    Box(modifier = modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            UiMainDashboardCardVpnStatus(
                viewModel,
                navController,
                downBytes = rxBytes,
                upBytes = txBytes,
            )

            UiMainDashboardCardSnapshot(viewModel, navController)

            // Shown while capture is ARMED or ACTIVE. After capture turns OFF, it stays only if a
            // capture file exists and its limit was reached.
            if (
                uiState.vpnStatus.packetCapture != PacketCapture.OFF ||
                (packetCaptureInfo.file != null && packetCaptureInfo.limitReached)
            ) {
                OutlinedButton(
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        navController.navigate("ReportProblem") { launchSingleTop = true }
                    },
                ) {
                    // In the OFF case that still reaches this button (a file that hit its limit),
                    // the else branch labels it as complete.
                    Text(
                        when (uiState.vpnStatus.packetCapture) {
                            PacketCapture.ACTIVE -> stringResource(R.string.capture_recording)
                            PacketCapture.ARMED -> stringResource(R.string.capture_pending)
                            else -> stringResource(R.string.capture_complete)
                        }
                    )
                }
            }

            Spacer(modifier = Modifier.height(4.dp))

            UiDashboardCreditBalance(viewModel, navController)

            Spacer(modifier = Modifier.height(12.dp))

            UiMainDashboardCardDataSavingWarning(viewModel)

            Spacer(modifier = Modifier.height(16.dp))

            UiMainDashboardCardBatteryOptimizationWarning(viewModel)

            Spacer(modifier = Modifier.height(16.dp))
        }
    }
}

@Composable
fun UiMainDashboardFab(
    viewModel: UiModelAppView,
    snackbarHostState: SnackbarHostState,
    navController: NavHostController,
    modifier: Modifier = Modifier,
    secondaryLabel: String? = null,
    beforeConnect: () -> Unit = {},
    horizontalPadding: Dp = 24.dp,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val uiState by viewModel.uiState.collectAsState()
    val activeSnapshot by viewModel.activeSnapshot.collectAsState()
    val automaticRoutePhase by viewModel.automaticRouteState.collectAsState()
    val userInfo by viewModel.userInfo.collectAsState()
    // Whether the active snapshot needs an account step. guestSignupRecovery narrows this to guest
    // users, who are sent to setup instead of the account screens.
    val guestAccountAction = userInfo.needsAccountAction(activeSnapshot)
    val guestSignupRecovery = userInfo?.guest == true && guestAccountAction
    // Signed-in users without a v4 account are sent to buy credits
    val accountRoute =
        if (userInfo?.guest != true && userInfo?.v4User == 0) UiMainScreenRoute.Credits
        else UiMainScreenRoute.Account
    // True while prepareActiveConnection is running. It makes the button read Cancel and makes a
    // click cancel prepareJob.
    var transition by remember { mutableStateOf(false) }
    var prepareJob by remember { mutableStateOf<Job?>(null) }
    // Switching to another snapshot, or leaving composition, cancels a preparation still in
    // flight. The job's finally block then resets transition.
    DisposableEffect(activeSnapshot) {
        onDispose { prepareJob?.cancel() }
    }
    // Remembered so the same receiver is passed to both connect and disconnect. Its callback
    // ignores the result.
    val connectResultReceiver = remember {
        TunnelResultReceiver(Handler(Looper.getMainLooper())) { _, _ -> }
    }
    // The first matching branch wins. For example, a CONNECTED tunnel with recovery SIGN_IN shows
    // disconnect, because the phase branches come before the recovery branches.
    val label = when {
        transition -> R.string.cancel
        uiState.vpnStatus.phase == TunnelPhase.CONNECTING -> R.string.cancel
        uiState.vpnStatus.phase == TunnelPhase.DISCONNECTING -> R.string.disconnecting
        uiState.vpnStatus.phase == TunnelPhase.CONNECTED -> R.string.disconnect
        uiState.vpnStatus.recovery == TunnelRecovery.SIGN_IN -> R.string.workflow_sign_in_again
        uiState.vpnStatus.recovery == TunnelRecovery.ACCOUNT -> R.string.connection_check_plan
        guestSignupRecovery -> R.string.workflow_setup_title
        // Guests were already caught by guestSignupRecovery above, so this branch serves signed-in
        // users. Those with v4User 0 are offered credits.
        guestAccountAction -> if (userInfo?.v4User == 0) R.string.buy_credits else R.string.connection_check_plan
        activeSnapshot == null -> R.string.workflow_setup_title
        activeSnapshot?.needsDestination == true -> R.string.editor_choose_destination
        uiState.vpnStatus.interrupted -> R.string.connection_reconnect
        automaticRoutePhase.phaseFor(activeSnapshot) == AutomaticRoutePhase.FAILED -> R.string.connection_retry
        uiState.vpnStatus.phase == TunnelPhase.FAILED -> R.string.connection_retry
        else -> R.string.connect
    }
    val fullLabel = stringResource(label)
    // The caller's shorter label replaces the full one only in an idle RETRY state. That state
    // needs no account step, and it needs a snapshot that has a destination.
    val res = if (
        secondaryLabel != null &&
        !transition &&
        !uiState.vpnIsActive &&
        uiState.vpnStatus.recovery == TunnelRecovery.RETRY &&
        !guestAccountAction &&
        activeSnapshot != null &&
        activeSnapshot?.needsDestination != true
    ) {
        secondaryLabel
    } else {
        fullLabel
    }
    // Checks the same conditions as the label chain, in nearly the same order, so the click
    // usually does what the label says.
    val onClick = {
        val activity = context.getActivity() as? MainActivity
        if (transition) {
            prepareJob?.cancel()
        } else if (uiState.vpnIsActive) {
            val connectResultReceiverLocal = connectResultReceiver
            activity?.disconnectVpnService(connectResultReceiverLocal)
        } else if (uiState.vpnStatus.recovery == TunnelRecovery.SIGN_IN) {
            scope.launch { viewModel.signInAutoStart() }
        } else if (uiState.vpnStatus.recovery == TunnelRecovery.ACCOUNT) {
            navController.navigate("Account")
        } else if (guestSignupRecovery) {
            navController.navigate("ConnectionSetup")
        } else if (guestAccountAction) {
            // Records that the account gate was hit, then routes to Credits or Account as chosen
            // above.
            viewModel.recordConnectionAccountGate()
            navController.navigate(accountRoute.name)
        } else if (activeSnapshot == null) {
            navController.navigate("ConnectionSetup")
        } else if (activeSnapshot?.needsDestination == true) {
            navController.navigate("ConnectionDestination")
        } else {
            val connectResultReceiverLocal = connectResultReceiver
            transition = true
            // The finally block resets transition and prepareJob on success, failure or
            // cancellation alike. If preparation succeeded but no MainActivity was found, the
            // journey is cancelled and the message is shown. The snackbar gets its own launch so
            // the job can finish without waiting for it to close.
            val job = scope.launch {
                try {
                    val (proceed, message) = viewModel.prepareActiveConnection()
                    if (proceed && activity != null) {
                        beforeConnect()
                        activity.prepareAndConnectVpnService(connectResultReceiverLocal)
                    } else {
                        if (proceed) viewModel.cancelConnectionJourney()
                        scope.launch { snackbarHostState.showSnackbar(message) }
                    }
                } finally {
                    transition = false
                    prepareJob = null
                }
            }
            prepareJob = job
        }
        Unit
    }
    // Optional features are turned off on the button while an account step is pending.
    DashboardConnectionButton(
        status = uiState.vpnStatus,
        config = activeSnapshot,
        routeState = automaticRoutePhase,
        canUseOptionalFeatures = !guestAccountAction,
        label = res,
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = horizontalPadding)
            .heightIn(min = 56.dp),
    )
}
