/*
 * Drives the packet capture screen. It collects the view model's UI, snapshot, capture and report
 * state, and polls capture info once a second while the screen is composed. It wires the start,
 * finish, send, stop and delete actions into UiPacketCaptureContent. A local busy flag, the
 * deletion helper's busy flag and a report in the SENDING phase together disable the controls.
 * Finishing a capture opens the report form only if it produced a file.
 */
package net.welvilin.vpn.ng.ui.main.problem_report

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.report.ReportPhase
import net.welvilin.vpn.ng.ui.main.dashboard.UiMainDashboardFab
import net.welvilin.vpn.ng.ui_model.UiModelAppView

/** Refreshes the packet capture info every second while this screen is visible. */
@Composable
fun ObservePacketCapture(viewModel: UiModelAppView) {
    // Keyed on viewModel, so the loop is cancelled when the screen leaves composition and restarts
    // for a new view model instance.
    LaunchedEffect(viewModel) {
        while (true) {
            viewModel.refreshPacketCapture()
            // The delay is the loop's suspension point, which is where cancellation takes effect.
            delay(1_000)
        }
    }
}

@Composable
fun UiPacketCaptureScreen(
    viewModel: UiModelAppView,
    navController: NavHostController,
    snackbarHostState: SnackbarHostState,
    modifier: Modifier = Modifier
) {
    val uiState by viewModel.uiState.collectAsState()
    val activeSnapshot by viewModel.activeSnapshot.collectAsState()
    val packetCaptureInfo by viewModel.packetCaptureInfo.collectAsState()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // This uses remember, not rememberSaveable, so busy resets to false whenever the screen is
    // recomposed from scratch.
    var busy by remember { mutableStateOf(false) }
    val report by viewModel.problemReport.state.collectAsState()
    val deletion = rememberPacketCaptureDeletion(viewModel, snackbarHostState)

    // This is called during composition, so polling runs exactly as long as this screen is shown.
    ObservePacketCapture(viewModel)

    // Stage the report, then go to the report form.
    val openReport: () -> Unit = {
        scope.launch {
            viewModel.preparePacketReport()
            // Navigation runs on the main thread; immediate skips a redispatch if the coroutine is
            // already there.
            withContext(Dispatchers.Main.immediate) {
                // With inclusive set to false, this returns true when ReportProblem is already on
                // the back stack, leaving it on top; only otherwise is a new entry pushed.
                val popped = navController.popBackStack("ReportProblem", false)
                if (!popped) {
                    navController.navigate("ReportProblem") {
                        // Removing PacketCapture means Back from the report form does not return
                        // to this screen.
                        popUpTo("PacketCapture") { inclusive = true }
                        launchSingleTop = true
                        restoreState = true
                    }
                }
            }
        }
    }

    UiPacketCaptureContent(
        vpnStatus = uiState.vpnStatus,
        info = packetCaptureInfo,
        busy = busy || deletion.busy || report.phase == ReportPhase.SENDING,
        onStart = {
            if (busy) return@UiPacketCaptureContent
            scope.launch {
                // Guard against overlapping Start taps.
                busy = true
                try {
                    // showSnackbar suspends until the snackbar is dismissed, so busy stays true
                    // while the failure message is visible.
                    if (!viewModel.startPacketCapture()) {
                        snackbarHostState.showSnackbar(context.getString(R.string.capture_failed))
                    }
                } finally {
                    // The finally block clears busy even if the coroutine is cancelled mid-start.
                    busy = false
                }
            }
        },
        onFinish = {
            if (busy) return@UiPacketCaptureContent
            scope.launch {
                // Finish the capture, then open the report if a file was produced.
                busy = true
                try {
                    viewModel.finishPacketCapture()
                    // This reads the flow's current value rather than the packetCaptureInfo
                    // captured at composition, so it sees the result of finishPacketCapture.
                    if (viewModel.packetCaptureInfo.value.file != null) {
                        // openReport launches its own coroutine, so busy is cleared before staging
                        // and navigation finish.
                        openReport()
                    } else {
                        snackbarHostState.showSnackbar(context.getString(R.string.capture_empty))
                    }
                } finally {
                    busy = false
                }
            }
        },
        onSend = openReport,
        onStop = { viewModel.requestPacketCapture(false) },
        onDelete = {
            packetCaptureInfo.file?.let { deletion.delete(it) }
        },
        footer = {
            UiMainDashboardFab(
                viewModel,
                snackbarHostState,
                navController,
                Modifier,
                stringResource(R.string.capture_connect),
                { viewModel.requestPacketCapture(true) },
                0.dp
            )
        },
        modifier = modifier,
        freeVpnAllowed = uiState.vpnStatus.route?.isFreeVpn == true ||
            (!uiState.vpnStatus.isActive && activeSnapshot?.freeVpnServer != null)
    )
}
