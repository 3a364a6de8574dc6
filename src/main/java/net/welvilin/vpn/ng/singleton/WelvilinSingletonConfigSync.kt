/*
 * Debounces configuration-sync requests and uploads the app's stored settings to a server. Callers
 * call confSyncSendSignal, which drops a Unit into a conflated channel; a listener started at
 * construction cancels any pending job and starts a new one that waits 10 seconds before running
 * confSyncProcess, so each signal restarts the wait. confSyncProcess loads four stored settings
 * into a payload, checks the stored sign-in data, serializes the payload to JSON, POSTs it with
 * the JWT as the Authorization header and logs the outcome. All of this runs on the IO dispatcher.
 */
package net.welvilin.vpn.ng.singleton

import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

import net.welvilin.vpn.ng.serializable.SerializableAppConfig
import net.welvilin.vpn.ng.serializable.SerializableRttSettings
import net.welvilin.vpn.ng.serializable.SerializableSignIn
import net.welvilin.vpn.ng.serializable.SerializableSnapshot
import net.welvilin.vpn.ng.serializable.SerializableUserInfo

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Singleton class for synchronizing application configuration with server
 */
class WelvilinSingletonConfigSync private constructor() {
    
    companion object {
        private const val TAG = "conf_sync"

        /**
         * Volatile makes an instance published by one thread visible to the unlocked first check
         * in getInstance on other threads.
         */
        @Volatile
        private var INSTANCE: WelvilinSingletonConfigSync? = null
        
        /**
         * The second null check inside the lock stops two racing threads from each building an
         * instance, which would start two listeners.
         */
        fun getInstance(): WelvilinSingletonConfigSync {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: WelvilinSingletonConfigSync().also { INSTANCE = it }
            }
        }
    }
    
    private val logger = WelvilinSingletonLogger.getInstance()
    private val appConfig = WelvilinSingletonAppConfig.getInstance()
    /**
     * The IO dispatcher suits the blocking execute call, and SupervisorJob keeps one failed child
     * from cancelling the scope's other coroutines.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * A conflated channel holds at most one pending signal, so send never suspends and rapid
     * signals merge into one.
     */
    private val signalChannel = Channel<Unit>(capacity = Channel.CONFLATED)
    /**
     * Read and written only inside the listener loop, which handles one signal at a time.
     */
    private var syncJob: Job? = null
    
    // HTTP client with timeouts
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    
    // JSON serializer
    private val json = Json {
        // Lets the response carry fields that WelvilinSingletonConfigSyncResponse does not
        // declare.
        ignoreUnknownKeys = true
        // Fields still holding their default values are written into the payload as well.
        encodeDefaults = true
    }
    
    // JSON media type
    private val jsonMediaType = "application/json; charset=utf-8".toMediaTypeOrNull()!!
    
    /**
     * The listener starts here, so signals sent at any point after getInstance are consumed.
     */
    init {
        confSyncStartSignalListener()
    }
    
    /**
     * Start the signal listener for configuration sync events
     */
    private fun confSyncStartSignalListener() {
        coroutineScope.launch {
            logger.i(TAG, "confSyncStartSignalListener started")
            
            for (signal in signalChannel) {
                // Cancel any existing sync job
                syncJob?.cancel()
                
                // Create new sync job with 10-second delay
                syncJob = launch {
                    // A new signal cancels the job during this wait: signals at t=0 s and t=4 s
                    // give one sync at t=14 s.
                    delay(10000) // 10 seconds
                    try {
                        confSyncProcess()
                    } catch (e: Exception) {
                        logger.e(TAG, "MUDEXP_00316: Error processing conf sync", e)
                    }
                }
            }
        }
    }
    
    /**
     * Main configuration synchronization process
     */
    private suspend fun confSyncProcess() {
        // Two of the four loaders below need this context.
        val context = WelvilinSingletonApplicationContext.getContext()
        
        // Create payload with all configurations
        val payload = WelvilinSingletonConfigSyncPayload(
            appConfig = SerializableAppConfig.loadFromFile(),
            splitSettings = SerializableSnapshot.loadFromFile(context),
            rttSettings = SerializableRttSettings.loadFromFile(context),
            uiLangConf = SerializableUserInfo.loadFromFile()
        )
        
        // Get sign-in data
        val signIn = SerializableSignIn.loadFromFile()
        // Each failed check logs a warning and returns without sending anything.
        if (signIn?.user == null) {
            logger.w(TAG, "MUDEXP_00317: No sign-in data available for conf sync")
            return
        }
        
        val uid = signIn.user.uid
        // Only a positive user ID is sent.
        if (uid <= 0) {
            logger.w(TAG, "MUDEXP_00318: Invalid user ID for backup config: $uid")
            return
        }
        
        val jwtToken = signIn.user.jwt
        if (jwtToken.isEmpty()) {
            logger.w(TAG, "MUDEXP_00319: No JWT token available for conf sync")
            return
        }
        
        // Serialize payload
        val payloadJson = try {
            json.encodeToString(WelvilinSingletonConfigSyncPayload.serializer(), payload)
        } catch (e: Exception) {
            logger.e(TAG, "MUDEXP_00320: Failed to serialize conf sync payload", e)
            return
        }
        
        // Create request
        val requestBody = payloadJson.toRequestBody(jsonMediaType)
        val request = Request.Builder()
            .url(appConfig.u("https://service.example/api/android/ng/conf"))
            .addHeader("Authorization", jwtToken)
            .post(requestBody)
            .build()
        
        // Send request
        try {
            logger.i(TAG, "Attempting to sync configuration...")
            
            // execute blocks the thread; the client's timeouts of 15, 15 and 30 seconds bound the
            // wait.
            val response = client.newCall(request).execute()
            val responseBody = response.body?.string()
            
            // Success needs both a 2xx HTTP code and a body, and then a status of 200 inside the
            // decoded body.
            if (response.isSuccessful && responseBody != null) {
                try {
                    val syncResponse = json.decodeFromString(WelvilinSingletonConfigSyncResponse.serializer(), responseBody)
                    
                    if (syncResponse.status == 200) {
                        logger.i(TAG, "Configuration sync successful. Status: ${syncResponse.status}")
                    } else {
                        logger.w(TAG, "MUDEXP_00321: Configuration sync failed. Status: ${syncResponse.status}, Error: ${syncResponse.error}")
                    }
                } catch (e: Exception) {
                    logger.e(TAG, "MUDEXP_00322: Failed to parse conf sync response: $responseBody", e)
                }
            } else {
                logger.w(TAG, "MUDEXP_00323: Configuration sync failed. Code: ${response.code}, Message: $responseBody")
            }
            
            // Closing releases the connection; string() has already read the whole body.
            response.close()
        } catch (e: IOException) {
            // Listed before the general catch, this branch takes network failures and timeouts
            // separately.
            logger.e(TAG, "MUDEXP_00324: IOException during configuration sync", e)
        } catch (e: Exception) {
            logger.e(TAG, "MUDEXP_00325: Unexpected error during configuration sync", e)
        }
    }
    
    /**
     * Send signal to start configuration sync
     * This resets the 10-second timer
     */
    fun confSyncSendSignal() {
        // send is a suspend function, so a coroutine lets this be called from non-suspending code
        // on any thread.
        coroutineScope.launch {
            signalChannel.send(Unit)
        }
    }
}
