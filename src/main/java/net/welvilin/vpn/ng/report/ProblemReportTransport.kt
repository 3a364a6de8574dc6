/*
 * Sends a problem report as a multipart form POST, with an optional packet recording attached, and
 * turns the outcome into a submit result. The upload streams through ReportProgressBody, which
 * receives onProgress. Network failures, 5xx replies and unreadable or incomplete replies become
 * NetworkError. Other HTTP failures and non-200 status fields become Error with a message. The
 * recording file is deleted only after a reply with positive forum and topic ids.
 */
package net.welvilin.vpn.ng.report

import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import net.welvilin.vpn.ng.network.awaitText
import net.welvilin.vpn.ng.serializable.SerializableProblemReportRequest
import net.welvilin.vpn.ng.serializable.SerializableProblemReportSuccessResponse
import net.welvilin.vpn.ng.ui_service.UiServiceProblemReportSubmitResult

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * OkHttp does not retry the POST after a connection failure, and the whole call, upload included,
 * must finish within 60 seconds.
 */
class ProblemReportTransport(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .retryOnConnectionFailure(false)
        .callTimeout(60, TimeUnit.SECONDS).build(),
    private val endpoint: String = "https://crs.example/report/android_ng_log.php",
) {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    suspend fun submit(
        report: SerializableProblemReportRequest,
        packet: File?,
        onProgress: (Float) -> Unit,
    ): UiServiceProblemReportSubmitResult {
        // A recording no bigger than the pcap header holds no packets
        if (packet != null && (!packet.isFile || packet.length() <= 24L)) {
            return UiServiceProblemReportSubmitResult.Error("Packet recording is unavailable")
        }
        val body = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart(
            "report",
            "report.json",
            json.encodeToString(report).toRequestBody("application/json".toMediaType()),
        )
        if (packet != null) {
            body.addFormDataPart(
                "packet_dump",
                "welvilin.pcap",
                packet.asRequestBody("application/octet-stream".toMediaType()),
            )
        }
        val response = try {
            client.newCall(
                Request.Builder()
                    .url(endpoint)
                    .post(ReportProgressBody(body.build(), onProgress))
                    .build(),
            ).awaitText()
        } catch (error: CancellationException) {
            throw error
        } catch (error: IOException) {
            return UiServiceProblemReportSubmitResult.NetworkError
        }
        // A 5xx reply such as 503 counts as a network error. Any other unsuccessful code, such as
        // 404, gives Error("Report HTTP 404").
        if (response.code >= 500) return UiServiceProblemReportSubmitResult.NetworkError
        if (!response.isSuccessful) {
            return UiServiceProblemReportSubmitResult.Error("Report HTTP ${response.code}")
        }
        // The body is first read loosely for an integer status field. If the field is missing, is
        // not an integer, or the body cannot be parsed, the result is NetworkError before any full
        // decode.
        val status = try {
            json.parseToJsonElement(response.text).jsonObject["status"]?.jsonPrimitive?.intOrNull
                ?: return UiServiceProblemReportSubmitResult.NetworkError
        } catch (error: Exception) {
            return UiServiceProblemReportSubmitResult.NetworkError
        }
        // A readable status other than 200, such as 403, becomes Error("Report status 403").
        if (status != 200) {
            return UiServiceProblemReportSubmitResult.Error("Report status $status")
        }
        // Only a reply with status 200 is decoded into the full success type, and a decode failure
        // here also gives NetworkError.
        val parsed = try {
            json.decodeFromString<SerializableProblemReportSuccessResponse>(response.text)
        } catch (error: Exception) {
            return UiServiceProblemReportSubmitResult.NetworkError
        }
        if (parsed.status != 200) {
            return UiServiceProblemReportSubmitResult.Error("Report status ${parsed.status}")
        }
        // Both ids must be positive. A zero or negative id gives NetworkError and leaves the
        // recording file in place.
        return if (parsed.forumId > 0 && parsed.topicId > 0) {
            packet?.delete()
            UiServiceProblemReportSubmitResult.Success(parsed.forumId, parsed.topicId)
        } else {
            UiServiceProblemReportSubmitResult.NetworkError
        }
    }
}
