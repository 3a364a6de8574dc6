/*
 * Uploads one pending item, either the configuration or a connection backup, to a server as a
 * WorkManager job, and maps each outcome to success, retry or failure. The pending item is read
 * first, then the signed-in session and settings are checked, a JSON body is built and posted with
 * the session token. A guard value is read before any loading, compared again before posting, and
 * passed to commit together with the current Job. Acknowledging the pending item happens only
 * inside that commit block. Cases that a retry cannot change, such as no session or rejected
 * credentials, end as success.
 */
package net.welvilin.vpn.ng.network

import androidx.work.ListenableWorker
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.welvilin.vpn.ng.serializable.ConnectionBackup
import net.welvilin.vpn.ng.singleton.SingletonConfigSyncPayload
import net.welvilin.vpn.ng.singleton.SingletonLogger
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class ConfigurationUploadWorkflow(
    private val operations: ConfigurationUploadOperations,
) {
    /**
     * encodeDefaults writes fields that hold default values into the request body as well.
     */
    private val json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
    }

    suspend fun run(kind: String): ListenableWorker.Result {
        // Any kind other than the two known ones fails for good, since retrying with the same
        // input cannot help.
        if (kind != "config" && kind != "backup") return ListenableWorker.Result.failure()
        val upload = operations.pending(kind)
        val pending = upload.pending()
            ?: return ListenableWorker.Result.success()
        // Read before snapshot and settings are loaded, so the comparison after the body is built
        // sees any change made while it was being prepared.
        val baseline = operations.guard.current()
        val signIn = operations.loadSignIn()
            ?: return ListenableWorker.Result.success()
        // A session exists only when the sign-in status is 200 and a user is present; otherwise
        // the work ends without retrying.
        val session = signIn.user?.takeIf { signIn.status == 200 }
            ?: return ListenableWorker.Result.success()
        val config = operations.loadConfig()
        if (kind == "backup" && !config.backupConfMode) {
            return ListenableWorker.Result.success()
        }
        if (session.uid <= 0 || session.jwt.isBlank()) {
            return ListenableWorker.Result.success()
        }

        return try {
            val snapshot = operations.loadSnapshot()
            val rtt = operations.loadRtt()
            val body = if (kind == "backup") {
                json.encodeToString(
                    ConnectionBackup.serializer(),
                    ConnectionBackup(rtt, snapshot),
                )
            } else {
                // Cached user info from another account is dropped: a stored uid of 7 with a
                // session uid of 9 sends null.
                val userInfo = operations.loadUserInfo()?.takeIf {
                    it.user?.uid == session.uid
                }
                json.encodeToString(
                    SingletonConfigSyncPayload.serializer(),
                    SingletonConfigSyncPayload(
                        config,
                        snapshot,
                        rtt,
                        userInfo,
                    ),
                )
            }
            // Throws CancellationException if the work was stopped, which the first catch
            // rethrows.
            currentCoroutineContext().ensureActive()
            // A changed guard means the body may describe outdated state, so nothing is posted.
            if (operations.guard.current() != baseline) {
                return ListenableWorker.Result.success()
            }
            val endpoint = if (kind == "backup") {
                "https://vpn-service.example/api/android/ng/backup"
            } else {
                "https://vpn-service.example/api/android/ng/conf"
            }
            val request = Request.Builder()
                .url(operations.url(endpoint))
                .addHeader("Authorization", session.jwt)
                .post(
                    body.toRequestBody(
                        "application/json; charset=utf-8".toMediaType(),
                    ),
                )
                .build()
            // The limit passed is 64 × 1024 = 65,536.
            val response = operations.client.newCall(request).awaitText(
                64L * 1024L,
            )
            // Rejected credentials are treated as final, not retried.
            if (response.code == 401 || response.code == 403) {
                return ListenableWorker.Result.success()
            }
            if (!response.isSuccessful) return ListenableWorker.Result.retry()
            // A missing or non-integer status yields null and leads to retry; a body that is not a
            // JSON object throws and is retried by the general catch.
            val responseStatus = json.parseToJsonElement(response.text)
                .jsonObject["status"]
                ?.jsonPrimitive
                ?.intOrNull
            if (responseStatus == 300 || responseStatus == 401 || responseStatus == 403) {
                return ListenableWorker.Result.success()
            }
            if (responseStatus != 200) {
                return ListenableWorker.Result.retry()
            }
            currentCoroutineContext().ensureActive()
            // Counts as acknowledged unless the commit block reports otherwise.
            var acknowledged = true
            // If commit never runs the block, acknowledged keeps its initial true and the work
            // succeeds.
            operations.guard.commit(
                baseline,
                currentCoroutineContext()[Job],
            ) {
                acknowledged = upload.acknowledge(pending)
            }
            if (acknowledged) {
                ListenableWorker.Result.success()
            } else {
                ListenableWorker.Result.retry()
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            SingletonLogger.getInstance().w(
                "configuration_sync",
                "MUDEXP_00345: $kind upload will retry: $cause",
            )
            ListenableWorker.Result.retry()
        }
    }
}
