/*
 * Builds a problem report from user input, device build fields and, when asked, the native log
 * contents, then uploads it as a multipart form that may also carry a packet capture file.
 * submitProblemReport gathers the data and decides whether the capture goes along.
 * submitMultipartReport serializes the report, assembles the request and deletes the capture after
 * an accepted upload. executeRequest performs the blocking call and maps the HTTP and payload
 * outcomes to a WelvilinProblemReportSubmitResult. All three steps share one JSON configuration
 * for encoding and decoding, and one HTTP client.
 */
package net.welvilin.vpn.ng.ui_service

import android.os.Build

import java.io.File
import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

import net.welvilin.vpn.ng.JniWrapper
import net.welvilin.vpn.ng.MainApplication
import net.welvilin.vpn.ng.serializable.SerializableProblemReportErrorResponse
import net.welvilin.vpn.ng.serializable.SerializableProblemReportRequest
import net.welvilin.vpn.ng.serializable.SerializableProblemReportSuccessResponse
import net.welvilin.vpn.ng.singleton.WelvilinSingletonLogger

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Each instance keeps one HTTP client and one JSON configuration and reuses them for every
 * submission it makes.
 */
class ProblemReportService(
    private val jniWrapper: JniWrapper,
    private val logger: WelvilinSingletonLogger
) {
    private val httpClient = OkHttpClient()
    /**
     * ignoreUnknownKeys lets the response classes decode server replies that carry extra fields.
     * encodeDefaults writes request properties even when they hold their default values.
     */
    private val problemReportJson = Json {
        prettyPrint = false
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * The whole body runs on the IO dispatcher, so callers may invoke it from the main thread.
     * attachPacketDump defaults to false, so the capture is sent only when a caller requests it.
     */
    suspend fun submitProblemReport(
        title: String,
        description: String,
        attachLogs: Boolean,
        attachPacketDump: Boolean = false,
        username: String
    ): WelvilinProblemReportSubmitResult = withContext(Dispatchers.IO) {
        // Native log contents are fetched only when attachLogs is true; otherwise the request
        // carries null for them.
        val stpLogContents: String? = if (attachLogs) {
            jniWrapper.logGetContents()
        } else {
            null
        }
        // Device model, manufacturer and Android release are read from the platform's Build fields
        // at the time of submission.
        val deviceName: String = Build.MODEL
        val deviceManufacturer: String = Build.MANUFACTURER
        val androidVersion: String = Build.VERSION.RELEASE
        val appVersion = "5.0.8"
        val appVersionCode = 15500008
        val reportRequest = SerializableProblemReportRequest(
            title = title,
            description = description,
            username = username,
            androidVersion = androidVersion,
            appVersionName = appVersion,
            appVersionCode = appVersionCode,
            deviceModel = deviceName,
            deviceManufacturer = deviceManufacturer,
            stpLogContents = stpLogContents
        )
        val context = MainApplication.instance
        val internalDir = context.filesDir // Directorio interno privado
        val packetFileName = "welvilin.pcap"
        val packetDumpFile = File(internalDir, packetFileName)
        // The capture is attached only if it was requested and exists as a regular file in the
        // app's private files directory. If it was requested but is missing, the report is still
        // sent without it, and the deletion flag stays false.
        if (attachPacketDump && packetDumpFile.exists() && packetDumpFile.isFile) {
            return@withContext submitMultipartReport(reportRequest, packetDumpFile, deletePacketDumpAfterSuccess = true)
        } else {
            return@withContext submitMultipartReport(reportRequest, null, deletePacketDumpAfterSuccess = false)
        }
    }

    /**
     * Returns an Error result instead of throwing when serialization or request assembly fails.
     * Network and response handling is left to executeRequest.
     */
    private suspend fun submitMultipartReport(
        reportRequest: SerializableProblemReportRequest,
        packetDumpFile: File?,
        deletePacketDumpAfterSuccess: Boolean
    ): WelvilinProblemReportSubmitResult {
        try {
            // A serialization failure returns early with its own message, so the outer catch below
            // never sees it.
            val jsonPayload = try {
                problemReportJson.encodeToString(SerializableProblemReportRequest.serializer(), reportRequest)
            } catch (e: Exception) {
                logger.e("problem_report", "MUDEXP_00037: Failed to serialize report request: ${e.message}", e)
                return WelvilinProblemReportSubmitResult.Error("Failed to create report data.")
            }
            val multipartBuilder = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("report", "report.json", jsonPayload.toRequestBody("application/json".toMediaType()))
            // The file is checked again because it may have been removed after the caller's check.
            // In that case only the JSON part is sent.
            if (packetDumpFile != null && packetDumpFile.exists() && packetDumpFile.isFile) {
                val fileRequestBody = packetDumpFile.asRequestBody("application/octet-stream".toMediaType())
                multipartBuilder.addFormDataPart("packet_dump", "welvilin.pcap", fileRequestBody)
            }
            val request = Request.Builder()
                .url("https://crash-reports.example/report/android_ng_log.php")
                .post(multipartBuilder.build())
                .build()
            val result = executeRequest(request)
            // The capture is deleted only after a Success result, so a failed or rejected upload
            // keeps it on disk. A failed delete is logged as a warning and does not change the
            // returned result.
            if (result is WelvilinProblemReportSubmitResult.Success && deletePacketDumpAfterSuccess && packetDumpFile != null && packetDumpFile.exists()) {
                val deleted = packetDumpFile.delete()
                if (deleted) {
                    logger.i("problem_report", "MUDEXP_00039: Successfully deleted packet dump file: ${packetDumpFile.absolutePath}")
                } else {
                    logger.w("problem_report", "MUDEXP_00038: Failed to delete packet dump file: ${packetDumpFile.absolutePath}")
                }
            }
            return result
        } catch (e: Exception) {
            // Failures while building the form parts or the request end up here, where they are
            // logged and turned into an Error result.
            logger.e("problem_report", "MUDEXP_00040: Error preparing multipart request: ${e.message}", e)
            return WelvilinProblemReportSubmitResult.Error("Failed to prepare report data with packet dump.")
        }
    }

    /**
     * A transport IOException becomes NetworkError, and any other exception becomes a generic
     * Error. HTTP and payload outcomes are mapped to Success or Error inside the use block, which
     * closes the response.
     */
    private suspend fun executeRequest(request: Request): WelvilinProblemReportSubmitResult = withContext(Dispatchers.IO) {
        try {
            return@withContext httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    // For a non-2xx status, the body is read as text and parsed as an error
                    // payload. For example, status 500 with msg "Bad" yields "Submission failed:
                    // Bad (Status: 500)". An unparseable body falls back to a message that gives
                    // only the status code.
                    val errorBody = response.body?.string()
                    response.body?.close()
                    val errorMsg = if (errorBody != null) {
                        try {
                            val errorResponse = problemReportJson.decodeFromString(SerializableProblemReportErrorResponse.serializer(), errorBody)
                            "Submission failed: ${errorResponse.msg} (Status: ${response.code})"
                        } catch (e: Exception) {
                            "Submission failed with status ${response.code}. Unable to parse error response."
                        }
                    } else {
                        "Submission failed with status ${response.code}."
                    }
                    logger.w("problem_report", "MUDEXP_00041: Problem report submission failed: $errorMsg")

                    return@use WelvilinProblemReportSubmitResult.Error(errorMsg)
                }

                // A 2xx response counts as success only when its JSON payload also reports status
                // 200.
                val responseBody = response.body?.string()
                response.body?.close()

                if (responseBody != null) {
                    try {
                        val successResponse = problemReportJson.decodeFromString(SerializableProblemReportSuccessResponse.serializer(), responseBody)
                        if (successResponse.status == 200) {
                            logger.i("problem_report", "MUDEXP_00043: Problem report submitted successfully. Forum ID: ${successResponse.forumId}, Topic ID: ${successResponse.topicId}")
                            return@use WelvilinProblemReportSubmitResult.Success(successResponse.forumId, successResponse.topicId)
                        } else {
                            // A 2xx response whose payload reports an error
                            val errorResponse = problemReportJson.decodeFromString(SerializableProblemReportErrorResponse.serializer(), responseBody)
                            // Any other payload status is decoded again as an error payload. For
                            // example, a 2xx reply carrying status 403 and msg "Denied" yields
                            // "Submission failed: Denied (Status: 403)".
                            logger.w("problem_report", "MUDEXP_00044: Problem report submission returned success status (${response.code}) but error payload: ${errorResponse.msg} (Status: ${errorResponse.status})")
                            val errorMsg = "Submission failed: ${errorResponse.msg} (Status: ${errorResponse.status})"
                            return@use WelvilinProblemReportSubmitResult.Error(errorMsg)
                        }
                    } catch (e: Exception) {
                        // This catch also handles a failed error-payload decode from the branch
                        // above, so both decode failures produce the same parse-error result.
                        logger.e("problem_report", "MUDEXP_00045: Failed to parse successful response: ${e.message}", e)
                        return@use WelvilinProblemReportSubmitResult.Error("Failed to parse server response.")
                    }
                } else {
                    // A 2xx reply without a body is treated as an error, because the forum and
                    // topic identifiers can only come from the payload.
                    logger.w("problem_report", "MUDEXP_00042: Problem report submission successful but received empty response body.")
                    return@use WelvilinProblemReportSubmitResult.Error("Received empty response from server.")
                }
            }
        } catch (e: IOException) {
            // IOException covers failures during execute or while reading the body. Callers can
            // tell these apart from other failures through the NetworkError result.
            logger.e("problem_report", "MUDEXP_00046: Network error during problem report submission: ${e.message}", e)
            return@withContext WelvilinProblemReportSubmitResult.NetworkError
        } catch (e: Exception) {
            // Exceptions other than IOException that escape the response handling, such as those
            // thrown while building the call, are logged in full here and reported as a generic
            // Error.
            logger.e("problem_report", "MUDEXP_00047: Unexpected error during problem report submission: ${e.message}", e)
            return@withContext WelvilinProblemReportSubmitResult.Error("An unexpected error occurred.")
        }
    }
}
