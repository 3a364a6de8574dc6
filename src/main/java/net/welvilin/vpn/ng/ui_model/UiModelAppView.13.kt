package net.welvilin.vpn.ng.ui_model

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.MainApplication
import net.welvilin.vpn.ng.report.ProblemReportWorkflow
import net.welvilin.vpn.ng.report.ReportPhase
import net.welvilin.vpn.ng.tunnel.PacketCapture
import net.welvilin.vpn.ng.tunnel.PacketCaptureFile
import net.welvilin.vpn.ng.tunnel.PacketCaptureFiles
import net.welvilin.vpn.ng.tunnel.PacketCaptureInfo
import net.welvilin.vpn.ng.ui_service.UiServiceProblemReport
import net.welvilin.vpn.ng.ui_service.UiServiceProblemReportSubmitResult

class UiModelAppView(application: Application) : AndroidViewModel(application) {
    val app = application as MainApplication
    val dependencies: AppViewDependencies

    val uiState: StateFlow<UiModelAppState>
    private val problemReportService: UiServiceProblemReport
    private val packetCaptureInfo: StateFlow<PacketCaptureInfo>
    private val problemReport: ProblemReportWorkflow

    private val captureFiles = PacketCaptureFiles(application)
    private var reportUploading = false

    suspend fun deletePacketCapture(expected: PacketCaptureFile): File? {
        return withContext(Dispatchers.IO) {
            // The checks and the delete share the tunnelConnection lock with problemReportSubmit,
            // so a file can't be removed while an upload holds it or a capture is running. Null
            // means nothing was deleted.
            val deletionToken = synchronized(app.tunnelConnection) {
                if (
                    !reportUploading &&
                    app.tunnelConnection.status.value.packetCapture == PacketCapture.OFF &&
                    dependencies.packetCaptureStatus() != 1 &&
                    captureFiles.delete(expected)
                ) {
                    captureFiles.deletionToken()
                } else {
                    null
                }
            }
            // Runs outside the lock and whether or not the delete happened, so the shown capture
            // state is refreshed either way.
            refreshPacketCapture()
            deletionToken
        }
    }

    suspend fun undoPacketCaptureDelete(deletionToken: File): Boolean {
        return withContext(Dispatchers.IO) {
            // Undo follows the same rules as delete; it is refused during an upload or while
            // capture is on.
            val restored = synchronized(app.tunnelConnection) {
                !reportUploading &&
                    app.tunnelConnection.status.value.packetCapture == PacketCapture.OFF &&
                    dependencies.packetCaptureStatus() != 1 &&
                    captureFiles.undo(deletionToken)
            }
            refreshPacketCapture()
            restored
        }
    }

    suspend fun finishPacketCaptureDelete(deletionToken: File) {
        // NonCancellable lets the deleted file be discarded even if the caller is cancelled, so no
        // deletion token is left behind.
        withContext(NonCancellable + Dispatchers.IO) {
            synchronized(app.tunnelConnection) { captureFiles.discardDeleted(deletionToken) }
        }
    }

    suspend fun openProblemReport() {
        problemReport.open(uiState.value.signInUsername)
    }

    suspend fun preparePacketReport() {
        openProblemReport()
        // A report already in SENT is reset first, so the capture is attached to a fresh report.
        if (problemReport.state.value.phase == ReportPhase.SENT) problemReport.newReport()
        packetCaptureInfo.value.file?.let { problemReport.selectCapture(it.modifiedAt) }
    }

    fun sendProblemReport() {
        problemReport.submit(
            packetDumpExists = packetCaptureInfo.value.file != null,
            packetCapturing = app.tunnelConnection.status.value.packetCapture != PacketCapture.OFF,
            title = app.getString(R.string.report_packet_subject),
            description = app.getString(R.string.report_packet_description),
        )
    }

    suspend fun problemReportSubmit(title: String, description: String, attachLogs: Boolean,
        attachPacketDump: Boolean, onProgress: (Float) -> Unit = {}
    ): UiServiceProblemReportSubmitResult {
        return withContext(Dispatchers.IO) {
            // Checking and setting reportUploading under the same lock as delete and undo stops
            // them from changing the capture files during the upload.
            val started = synchronized(app.tunnelConnection) {
                if (
                    !reportUploading &&
                    app.tunnelConnection.status.value.packetCapture == PacketCapture.OFF &&
                    dependencies.packetCaptureStatus() != 1
                ) {
                    reportUploading = true; true
                } else false
            }
            if (!started)
                return@withContext UiServiceProblemReportSubmitResult.Error(
                    app.getString(R.string.capture_finish_first)
                )
            // The username is sent only when signed in; otherwise null.
            val signInUsername = if (uiState.value.signInIsSignedIn) uiState.value.signInUsername else null
            try {
                if (attachLogs) refreshSystemRestrictions()
                problemReportService.submitProblemReport(title, description,
                    attachLogs, attachPacketDump, signInUsername, onProgress)
            } finally {
                synchronized(app.tunnelConnection) { reportUploading = false }
                problemReportPacketDumpExists()
            }
        }
    }
}
