/*
 * Builds a problem report from the caller's text, device details and optional logs from the native
 * wrapper. It sends the report through the transport with an optional packet capture file and logs
 * the outcome. The work runs on the IO dispatcher, and the transport's result is returned
 * unchanged after logging.
 */
package net.welvilin.vpn.ng.ui_service

import android.os.Build
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.welvilin.vpn.ng.JniWrapper
import net.welvilin.vpn.ng.MainApplication
import net.welvilin.vpn.ng.report.ProblemReportTransport
import net.welvilin.vpn.ng.serializable.SerializableProblemReportRequest
import net.welvilin.vpn.ng.singleton.SingletonLogger

class UiServiceProblemReport(
    private val jniWrapper: JniWrapper,
    private val logger: SingletonLogger,
    private val transport: ProblemReportTransport = ProblemReportTransport(),
) {
    suspend fun submitProblemReport(
        title: String,
        description: String,
        attachLogs: Boolean,
        attachPacketDump: Boolean = false,
        username: String?,
        onProgress: (Float) -> Unit = {},
    ): UiServiceProblemReportSubmitResult = withContext(Dispatchers.IO) {
        // Logs are read from the native wrapper only when attachLogs is set; otherwise the request
        // carries null.
        val request = SerializableProblemReportRequest(
            title = title,
            description = description,
            username = username,
            androidVersion = Build.VERSION.RELEASE,
            appVersionName = "5.1.15",
            appVersionCode = 15501015,
            deviceModel = Build.MODEL,
            deviceManufacturer = Build.MANUFACTURER,
            logs = if (attachLogs) jniWrapper.logGetContents() else null,
        )
        // Refers to a fixed capture file in the app's files directory when a dump is requested.
        val packetDump = if (attachPacketDump) {
            File(MainApplication.instance.filesDir, "welvilin.pcap")
        } else {
            null
        }

        // Used as the block's value, the when returns each result after logging it; onProgress is
        // passed straight to the transport.
        when (val result = transport.submit(request, packetDump, onProgress)) {
            is UiServiceProblemReportSubmitResult.Success -> {
                logger.i("problem_report", "Report received: ${result.forumId}/${result.topicId}")
                result
            }

            is UiServiceProblemReportSubmitResult.Error -> {
                logger.w("problem_report", "MUDEXP_00338: ${result.message}")
                result
            }

            UiServiceProblemReportSubmitResult.NetworkError -> {
                logger.w("problem_report", "MUDEXP_00339: Report receipt could not be confirmed")
                result
            }
        }
    }

}
