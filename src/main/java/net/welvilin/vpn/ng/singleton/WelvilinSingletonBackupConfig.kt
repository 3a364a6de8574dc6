/*
 * Debounces requests to upload the app's saved settings to a backup endpoint. Callers invoke
 * backupConfigSendSignal, which posts to a conflated channel. A listener started at construction
 * cancels any run still waiting and starts a new one after a 10-second cooldown, so a burst of
 * signals that arrive during the wait collapses into one run. Each run loads the snapshot, RTT
 * settings and sign-in record, checks the backup-mode flag, user id and JWT, then POSTs them as
 * JSON and logs the outcome. All work runs on the IO dispatcher in a supervisor scope that the
 * singleton owns for its whole life.
 */
package net.welvilin.vpn.ng.singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import net.welvilin.vpn.ng.serializable.SerializableRttSettings
import net.welvilin.vpn.ng.serializable.SerializableSignIn
import net.welvilin.vpn.ng.serializable.SerializableSnapshot
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.util.concurrent.TimeUnit

class WelvilinSingletonBackupConfig private constructor() {

    companion object {
        /**
         * Volatile lets a thread that reads INSTANCE outside the lock see a fully constructed
         * object.
         */
        @Volatile
        private var INSTANCE: WelvilinSingletonBackupConfig? = null

        fun getInstance(): WelvilinSingletonBackupConfig {
            // Double-checked locking: the second null check inside synchronized stops two racing
            // threads from each creating an instance.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: WelvilinSingletonBackupConfig().also { INSTANCE = it }
            }
        }
    }

    private val logger = WelvilinSingletonLogger.getInstance()
    private val appConfig = WelvilinSingletonAppConfig.getInstance()

    // Supervisor job/scope so a failure in a child doesn't cancel the whole scope.
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Read and replaced only inside the listener loop, which runs in one coroutine, so it needs no
     * lock.
     */
    private var backupJob: Job? = null

    // CONFLATED keeps only the most recent signal; no buffer growth under bursts.
    private val signalChannel = Channel<Unit>(Channel.CONFLATED)

    // HTTP client with fixed timeouts.
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    // Single Json instance.
    private val json = Json {
        // Defaulted payload fields are still written, so the server receives every field.
        encodeDefaults = true
        // Extra fields in the server's response are skipped rather than failing the decode.
        ignoreUnknownKeys = true
    }

    /**
     * toMediaTypeOrNull returns null only for a malformed string, and this literal is fixed.
     */
    private val jsonMediaType = "application/json; charset=utf-8".toMediaTypeOrNull()!!

    init {
        // Started once per instance, so the channel always has exactly one consumer.
        backupConfigStartSignalListener()
    }

    private fun backupConfigStartSignalListener() {
        coroutineScope.launch {
            // The loop suspends until a signal arrives; only the arrival matters, not the value.
            for (ignored in signalChannel) {
                // A new signal restarts the pending backup run
                backupJob?.cancel()
                // The job is a child of the listener coroutine. Cancelling it during delay
                // restarts the wait: signals at t=0s and t=4s give a single run at about t=14s.
                backupJob = launch {
                    // Cooldown of 10s before running the backup
                    val delayMillis = 10_000L
                    delay(delayMillis)
                    try {
                        // Errors are caught and logged so a failed run leaves the listener loop
                        // alive for later signals.
                        backupConfigProcess()
                    } catch (e: Exception) {
                        logger.e(
                            "backup_config",
                            "MUDEXP_00287: Error processing backup config",
                            e
                        )
                    }
                }
            }
        }
    }

    // Collects the current settings and uploads them to the backup endpoint.
    private suspend fun backupConfigProcess() {
        // Use application context explicitly
        val context = WelvilinSingletonApplicationContext.getContext()

        // Load persisted state
        val currentSnapshot = SerializableSnapshot.loadFromFile(context)
        val currentRttSettings = SerializableRttSettings.loadFromFile(context)
        // State is loaded before the mode check, so disabled runs still read the files.
        val signInStatus = SerializableSignIn.loadFromFile()

        // Early exit if backup is disabled (avoid needless network construction)
        if (!appConfig.isBackupConfModeEnabled()) {
            logger.i(
                "backup_config",
                "Backup configuration is disabled. Skipping."
            )
            return
        }

        val user = signInStatus?.user
        // A missing sign-in file or a null user both end the run without any network call.
        if (user == null) {
            logger.w(
                "backup_config",
                "MUDEXP_00288: No sign-in data available for backup config"
            )
            return
        }
        val uid = user.uid
        // Zero and negative ids are rejected; only positive ids are uploaded.
        if (uid <= 0) {
            logger.w(
                "backup_config",
                "MUDEXP_00289: Invalid user ID for backup config: $uid"
            )
            return
        }

        val jwt = user.jwt
        if (jwt.isEmpty()) {
            logger.w(
                "backup_config",
                "MUDEXP_00290: No JWT token available for backup config"
            )
            return
        }

        // Build backup payload
        val payload = WelvilinSingletonBackupConfigPayload(
            snapshot = currentSnapshot,
            rttSettings = currentRttSettings
        )

        // Serialize payload
        val jsonStr = try {
            // A serialization failure ends the run before any request is built.
            json.encodeToString(payload)
        } catch (e: Exception) {
            logger.e(
                "backup_config",
                "MUDEXP_00291: Failed to serialize backup payload",
                e
            )
            return
        }

        // Prepare request
        val body = jsonStr.toRequestBody(jsonMediaType)
        val request = Request.Builder()
            .url(appConfig.u("https://backup-service.example/api/android/ng/backup"))
            .addHeader("Authorization", jwt)
            .post(body)
            .build()

        // Execute the request and close the response afterwards.
        try {
            logger.i("backup_config", "Attempting to backup configuration...")
            // execute blocks the calling thread, which is acceptable here because the scope uses
            // the IO dispatcher.
            val resp = client.newCall(request).execute()
            val responseBody = resp.body?.string()
            // Success requires a 2xx HTTP code and a non-null body, which is why the later !!
            // cannot throw.
            val success = resp.isSuccessful && responseBody != null
            if (success) {
                try {
                    val parsed = json.decodeFromString<WelvilinSingletonBackupConfigResponse>(responseBody!!)
                    // The JSON status field is checked separately from HTTP: an HTTP 200 carrying
                    // status 401 is logged as a failure.
                    if (parsed.status == 200) {
                        logger.i(
                            "backup_config",
                            "Configuration backup successful. Status: ${parsed.status}"
                        )
                    } else {
                        logger.w(
                            "backup_config",
                            "MUDEXP_00292: Configuration backup failed. " +
                                    "Status: ${parsed.status}, Error: ${parsed.error}"
                        )
                    }
                } catch (e: Exception) {
                    logger.e(
                        "backup_config",
                        "MUDEXP_00293: Failed to parse backup response: $responseBody",
                        e
                    )
                }
            } else {
                logger.w(
                    "backup_config",
                    "MUDEXP_00294: Configuration backup failed. " +
                            "Code: ${resp.code}, Message: $responseBody"
                )
            }
            resp.close()
        } catch (e: IOException) {
            logger.e(
                "backup_config",
                "MUDEXP_00295: IOException during configuration backup",
                e
            )
        } catch (e: Exception) {
            logger.e(
                "backup_config",
                "MUDEXP_00296: Unexpected error during configuration backup",
                e
            )
        }
    }

    // Call this to request a backup run.
    fun backupConfigSendSignal() {
        // Launching lets non-suspending callers signal. With CONFLATED, send never waits; a
        // pending signal is simply overwritten.
        coroutineScope.launch {
            signalChannel.send(Unit)
        }
    }
}
