package net.welvilin.vpn.ng.report

import android.os.Build
import java.io.File
import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

import net.welvilin.vpn.ng.BuildConfig
import net.welvilin.vpn.ng.serializable.SerializableProblemReportRequest
import net.welvilin.vpn.ng.ui_service.UiServiceProblemReportSubmitResult

/**
 * Keeps the error lines that libwelvilin hands to JniWrapper.recordLog in file, together with the
 * signed-in username, and sends them as an automatic problem report on the next start. Lines stay
 * in the file until the server confirms the report. Failures to read or write the file go to
 * onError; nothing here throws to the caller.
 */
class LogReportManager(
    private val file: File,
    private val appVersion: String,
    private val onError: (Throwable) -> Unit,
    private val transport: ProblemReportTransport = ProblemReportTransport(),
) {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    /**
     * One write at a time, in order, so the file always ends with the newest report.
     */
    private val io = Dispatchers.IO.limitedParallelism(1)
    private var scope: CoroutineScope? = null
    private var pending = PendingLogReport()
    /**
     * Lines recorded since the process started; sendPending keeps the ones recorded while it sent.
     */
    private var recorded = 0L

    /**
     * Merges the stored report with lines recorded before the call, then sends what is pending.
     */
    fun start(scope: CoroutineScope) {
        scope.launch(io) {
            val stored = read()
            synchronized(this@LogReportManager) {
                pending = PendingLogReport(
                    pending.username ?: stored.username,
                    (stored.messages + pending.messages).takeLast(MAX_MESSAGES),
                )
                this@LogReportManager.scope = scope
            }
            save()
            sendPendingOnStart(this@LogReportManager)
        }
    }

    /**
     * Only error lines (level 0, as SingletonLogger.e sends them) are kept.
     */
    fun record(level: Int, message: ByteArray) {
        if (level != 0) return
        update {
            recorded++
            it.copy(messages = (it.messages + message.decodeToString()).takeLast(MAX_MESSAGES))
        }
    }

    fun setUsername(username: String?) {
        update { it.copy(username = username) }
    }

    internal suspend fun sendPending() {
        val (report, recordedBefore) = synchronized(this) { pending to recorded }
        if (report.messages.isEmpty()) return
        val result = transport.submit(
            SerializableProblemReportRequest(
                title = "Automatic log report",
                description = "Error lines recorded by the app",
                username = report.username,
                androidVersion = Build.VERSION.RELEASE,
                appVersionName = appVersion,
                appVersionCode = BuildConfig.VERSION_CODE,
                deviceModel = Build.MODEL,
                deviceManufacturer = Build.MANUFACTURER,
                logs = report.messages.joinToString("\n"),
            ),
            null,
        ) {}
        // Unsent reports stay for the next start.
        if (result !is UiServiceProblemReportSubmitResult.Success) return
        update { it.copy(messages = it.messages.takeLast((recorded - recordedBefore).toInt())) }
    }

    private fun update(change: (PendingLogReport) -> PendingLogReport) {
        // Before start the change stays in memory; start writes it.
        val target = synchronized(this) {
            pending = change(pending)
            scope
        }
        target?.launch(io) { save() }
    }

    private fun read(): PendingLogReport = try {
        if (file.isFile) json.decodeFromString(PendingLogReport.serializer(), file.readText()) else PendingLogReport()
    } catch (error: Exception) {
        onError(error)
        PendingLogReport()
    }

    private fun save() {
        val report = synchronized(this) { pending }
        try {
            file.parentFile?.mkdirs()
            // Written to a side file first and then renamed over the report, so a failed write
            // never leaves half a file.
            val temp = File(file.parentFile, file.name + ".tmp")
            temp.writeText(json.encodeToString(PendingLogReport.serializer(), report))
            if (!temp.renameTo(file)) {
                temp.delete()
                throw IOException("Could not save log report")
            }
        } catch (error: IOException) {
            onError(error)
        }
    }

    private companion object {
        const val MAX_MESSAGES = 200
    }
}
