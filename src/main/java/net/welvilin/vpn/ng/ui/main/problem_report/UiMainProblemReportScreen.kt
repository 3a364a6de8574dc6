/*
 * Shows the problem-report screen by reading app, packet-capture and report state from the view
 * model and picking one of three views. It shows a spinner until the report is ready, a receipt
 * once it is sent, and the editable draft form otherwise. Draft edits go back through
 * problemReport.edit, while the submit, capture and navigation actions call the view model or the
 * nav controller. A local finishing flag and the deletion helper's busy flag both mark the form as
 * uploading while a capture is being ended or deleted.
 */
package net.welvilin.vpn.ng.ui.main.problem_report

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.report.ReportPhase
import net.welvilin.vpn.ng.report.ReportReceipt
import net.welvilin.vpn.ng.ui.main.UiMainBackHandler
import net.welvilin.vpn.ng.ui_model.UiModelAppView

@Composable
fun UiMainProblemReportScreen(
    viewModel: UiModelAppView,
    navController: NavHostController,
    snackbarHostState: SnackbarHostState,
    modifier: Modifier = Modifier,
) {
    // appState is kept as a State object rather than only delegated, so endPacketCapture can read
    // the value current when it runs instead of one fixed at this composition.
    val appState = viewModel.uiState.collectAsState()
    val uiState by appState
    val captureInfo by viewModel.packetCaptureInfo.collectAsState()
    val report by viewModel.problemReport.state.collectAsState()
    val coroutineScope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    val packetCaptureDeletion = rememberPacketCaptureDeletion(viewModel, snackbarHostState)
    // The MutableState itself is handed to endPacketCapture so it can clear the flag, while
    // finishingReport is the read-only view used for rendering.
    val finishing = remember { mutableStateOf(false) }
    val finishingReport by finishing

    ObservePacketCapture(viewModel)
    // Keyed on signInUsername, so openProblemReport runs on first composition and again whenever
    // the signed-in user changes.
    LaunchedEffect(uiState.signInUsername) {
        viewModel.openProblemReport()
    }
    // Keep the report's selected capture in sync with the latest packet capture file
    LaunchedEffect(captureInfo.file?.modifiedAt, report.ready) {
        // Also keyed on report.ready, so a capture that existed before the report finished loading
        // is still selected once it is ready. With no capture file, nothing is selected.
        captureInfo.file?.let { viewModel.problemReport.selectCapture(it.modifiedAt) }
    }

    UiMainBackHandler { navController.navigateUp() }
    // Any exception from openUri, such as having no app to handle the link, becomes a snackbar
    // instead of a crash. It is launched in the screen's scope because showBrowserUnavailable runs
    // as a coroutine.
    val openFishbook: (String) -> Unit = { url ->
        try {
            uriHandler.openUri(url)
        } catch (ex: Exception) {
            coroutineScope.launch {
                showBrowserUnavailable(snackbarHostState, navController, url)
            }
        }
    }

    // The order of checks matters: readiness comes first, then SENT. Every other phase, SENDING
    // included, stays on the form, where SENDING only sets submitting.
    if (!report.ready) {
        Box(
            modifier = modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator()
        }
    } else if (report.phase == ReportPhase.SENT) {
        // The non-null assertion relies on the report holding a receipt whenever its phase is
        // SENT. A SENT state without one throws here.
        val receipt = report.receipt!!
        UiReportReceiptContent(
            receipt = receipt,
            onOpenRequest = {
                openFishbook("https://vpn-service.example/forums/${receipt.forumId}/topics/${receipt.topicId}")
            },
            onHome = { navController.popBackStack("Dashboard", inclusive = false) },
            onNewReport = { viewModel.problemReport.newReport() },
            modifier = modifier,
        )
    } else {
        val draft = report.draft
        // Each change callback replaces one field of the current draft with a copy through edit,
        // so the draft itself is never mutated here.
        UiProblemReportContent(
            description = draft.description,
            attachLogs = draft.attachLogs,
            attachPacketDump = draft.attachPackets,
            status = uiState.vpnStatus,
            capture = captureInfo,
            submitting = report.phase == ReportPhase.SENDING,
            onDescriptionChange = { value -> viewModel.problemReport.edit { it.copy(description = value) } },
            onAttachLogsChange = { checked -> viewModel.problemReport.edit { it.copy(attachLogs = checked) } },
            onAttachPacketDumpChange = { checked -> viewModel.problemReport.edit { it.copy(attachPackets = checked) } },
            onOpenCapture = {
                navController.navigate("PacketCapture") { launchSingleTop = true }
            },
            onSubmit = { viewModel.sendProblemReport() },
            modifier = modifier,
            onCaptureDismiss = {
                captureInfo.file?.let { packetCaptureDeletion.delete(it) }
            },
            onFinishCapture = {
                if (!finishing.value) {
                    // The flag is set at once, so a second tap cannot start another
                    // endPacketCapture before the first clears it. The capture state is read when
                    // the call runs.
                    finishing.value = true
                    // The coroutine runs in the screen's scope, so leaving the screen cancels it
                    // along with the pending endPacketCapture call.
                    coroutineScope.launch {
                        endPacketCapture(viewModel, finishing, appState)
                    }
                }
            },
            onFailureDismiss = { openFishbook("https://vpn-service.example/forums/iwrote") },
            progress = report.progress,
            failure = report.failure,
            uploading = packetCaptureDeletion.busy || finishingReport,
        )
    }
}

/**
 * Both receipt and onNewReport are optional. Without a receipt, only the headline, help text and
 * two buttons appear, and without onNewReport the third button is omitted.
 */
@Composable
fun UiReportReceiptContent(
    onOpenRequest: () -> Unit,
    onHome: () -> Unit,
    modifier: Modifier = Modifier,
    receipt: ReportReceipt? = null,
    onNewReport: (() -> Unit)? = null,
) {
    // Scrolling comes before padding in the chain, so the 24dp padding scrolls with the content.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(id = R.string.workflow_report_complete),
            style = MaterialTheme.typography.headlineSmall
        )

        if (receipt != null) {
            // The number shown to the user is the receipt's topicId. The two lines after it list
            // only the attachments the receipt marks as included.
            Text(
                text = stringResource(id = R.string.report_receipt_number, receipt.topicId),
                style = MaterialTheme.typography.titleMedium,
            )
            if (receipt.logs) {
                Text(text = stringResource(id = R.string.attach_logs))
            }
            if (receipt.packets) {
                Text(text = stringResource(id = R.string.attach_packet_dump))
            }
        }

        Text(
            text = stringResource(id = R.string.workflow_report_complete_help),
            style = MaterialTheme.typography.bodyLarge
        )

        Button(onClick = onOpenRequest, modifier = Modifier.fillMaxWidth()) {
            Text(text = stringResource(id = R.string.view_your_request))
        }
        OutlinedButton(onClick = onHome, modifier = Modifier.fillMaxWidth()) {
            Text(text = stringResource(id = R.string.back_to_home))
        }
        if (onNewReport != null) {
            TextButton(onClick = onNewReport, modifier = Modifier.fillMaxWidth()) {
                Text(text = stringResource(id = R.string.new_report))
            }
        }
    }
}
