/*
 * Keeps a list of destination hints in memory, filling it from a saved file on first read or
 * replacing it after a background network fetch. fetchDestinationHints starts the download on an
 * IO coroutine and hands the body to parseDestinationHints. When the decoded status is 200,
 * parseDestinationHints replaces the cache and saves the response to file. getDestinationHints
 * checks memory first, then the file, and otherwise caches an empty list. A read made before a
 * fetch has finished therefore sees the file's data or an empty list.
 */
package net.welvilin.vpn.ng.singleton

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

import net.welvilin.vpn.ng.serializable.SerializableDestinationHint
import net.welvilin.vpn.ng.serializable.SerializableDestinationHintsResponse

import okhttp3.OkHttpClient
import okhttp3.Request

class WelvilinSingletonDestinationHints {
    /**
     * A null value means nothing has been loaded yet. An empty list means a file load found
     * nothing usable, so later reads return empty without touching the file again until a fetch
     * replaces the list.
     */
    private var cachedDestinationHints: List<SerializableDestinationHint>? = null
    private val logger = WelvilinSingletonLogger.getInstance()
    private var appConfig = WelvilinSingletonAppConfig.getInstance()

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later fetches can still
     * run. Dispatchers.IO suits the blocking execute call in fetchDestinationHints.
     */
    private val repositoryScope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO
    )

    /**
     * ignoreUnknownKeys lets the response carry extra fields without decoding failing. prettyPrint
     * only affects encoding, which this class does not do.
     */
    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
    }

    companion object {
        private var instance: WelvilinSingletonDestinationHints? = null

        /**
         * The lock makes concurrent first calls create just one instance.
         */
        @Synchronized
        fun getInstance(): WelvilinSingletonDestinationHints {
            if (instance == null) {
                instance = WelvilinSingletonDestinationHints()
            }
            return instance!!
        }
    }

    /**
     * Any decode exception is caught and logged, so a malformed body leaves the previous cache in
     * place. A non-200 status also leaves the cache unchanged. A failed save is only logged; the
     * in-memory list is still updated.
     */
    private fun parseDestinationHints(jsonData: String) {
        try {
            val response = json.decodeFromString<SerializableDestinationHintsResponse>(jsonData)
            if (response.status == 200) {
                logger.d("destination_hints", "Successfully parsed static nodes.")
                cachedDestinationHints = response.destinationHints
                if (!SerializableDestinationHintsResponse.saveToFile(response)) {
                    logger.w("destination_hints", "MUDEXP_00136: Failed to save destination hints after parsing.")
                }
            } else {
                logger.w("destination_hints", "MUDEXP_00137: Failed to parse destination hints: status ${response.status}, error: ${response.error}")
            }
        } catch (e: Exception) {
            logger.e("destination_hints", "MUDEXP_00138: Error parsing destination hints: $e", e)
        }
    }

    /**
     * For example, with no cache and a file holding status 200 and two hints, both hints are
     * cached and returned. A missing file, a non-200 status or an empty list all end with an empty
     * list being cached.
     */
    fun getDestinationHints(): List<SerializableDestinationHint> {
        if (cachedDestinationHints != null) {
            return cachedDestinationHints!!
        }

        val response = SerializableDestinationHintsResponse.loadFromFile()

        // A file with status 200 but no hints falls into the warning branch below, which logs
        // status 200.
        if (response != null && response.status == 200 && response.destinationHints.isNotEmpty()) {
            cachedDestinationHints = response.destinationHints
            return response.destinationHints
        } else if (response != null) {
            logger.w("destination_hints", "MUDEXP_00139: Invalid destination hints data from file: status ${response.status}, error: ${response.error}")
        }

        cachedDestinationHints = emptyList()
        return emptyList()
    }

    /**
     * Returns at once without waiting for the download. The result only becomes visible through
     * getDestinationHints once parsing succeeds.
     */
    fun fetchDestinationHints() {
        repositoryScope.launch {
            try {
                logger.i("destination_hints", "Starting to fetch the destination hints.")
                // The request address is passed through appConfig.u before use.
                val request = Request.Builder()
                    .url(appConfig.u("https://tunnelfox.example/api/android/ng/destination_hints"))
                    .build()
                // A new client is built on every call, with connect, read and write timeouts of
                // 10, 30 and 10 seconds.
                val client = OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .build()
                val response = client.newCall(request).execute()
                if (response.isSuccessful) {
                    // string() reads the whole body into memory, so the close that follows only
                    // releases the connection.
                    val responseBody = response.body?.string()
                    response.body?.close()
                    responseBody?.let { parseDestinationHints(it) }
                } else {
                    logger.w("destination_hints", "MUDEXP_00140: Failed to fetch destination hints: ${response.code}")
                    // Closes the response on failure so the connection is released even though the
                    // body is not read.
                    response.close()
                }
            } catch (e: Exception) {
                logger.e("destination_hints", "MUDEXP_00141: Error fetching destination hints: $e", e)
            }
        }
    }
}
