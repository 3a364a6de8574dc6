/*
 * Keeps an in-memory list of static node entries, filled either from a local file or from a
 * background HTTP fetch. fetchStaticNodes runs on an IO coroutine and builds a new OkHttp client
 * for each call. It passes a successful body to parseStaticNodes, which accepts only a JSON status
 * of 200, caches the list and saves it through saveToFile. getStaticNodes returns the cache,
 * otherwise loads the file, otherwise caches an empty list. getStaticNodeBySid searches only the
 * cache, which is the state shared between the coroutine and callers.
 */
package net.welvilin.vpn.ng.singleton

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

import net.welvilin.vpn.ng.serializable.SerializableStaticNodeItem
import net.welvilin.vpn.ng.serializable.SerializableStaticNodesResponse

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class WelvilinSingletonStaticNodes {
    /**
     * Volatile so a list written by the IO coroutine is seen by threads calling the getters; null
     * means nothing has been loaded yet, while an empty list means loading was tried and found
     * nothing.
     */
    @Volatile
    private var cachedStaticNodes: List<SerializableStaticNodeItem>? = null
    private val logger: WelvilinSingletonLogger = WelvilinSingletonLogger.getInstance()
    private var appConfig = WelvilinSingletonAppConfig.getInstance()
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later fetches can still
     * start.
     */
    private val repositoryScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    companion object {
        private var instance: WelvilinSingletonStaticNodes? = null
        // Synchronized so that concurrent first calls create only one instance.
        @Synchronized
        fun getInstance(): WelvilinSingletonStaticNodes {
            if (instance == null) {
                instance = WelvilinSingletonStaticNodes()
            }
            return instance!!
        }
    }

    private val json = Json {
        prettyPrint = true
        // ignoreUnknownKeys lets decoding succeed when the JSON carries fields that the
        // serializable classes do not declare.
        ignoreUnknownKeys = true
    }

    // Function to parse JSON data into SerializableStaticNodesResponse
    private fun parseStaticNodes(jsonData: String) {
        try {
            val parsedData =
                json.decodeFromString<SerializableStaticNodesResponse>(jsonData) // Convert JSON to object
            // This is the status field inside the JSON body, checked on top of the HTTP success
            // check in fetchStaticNodes.
            if (parsedData.status == 200) {
                logger.d("static_nodes", "Successfully parsed static nodes.")
                // Store the parsed data
                cachedStaticNodes = parsedData.staticnodes
                // Save the static nodes to a file
                val result = SerializableStaticNodesResponse.saveToFile(parsedData)
                // The cache is already set, so a failed save only logs and the in-memory list
                // stays usable.
                if (!result) {
                    logger.w("static_nodes", "MUDEXP_00177: Failed to save static nodes after parsing.")
                }
            } else {
                logger.w(
                    "static_nodes",
                    "MUDEXP_00178: Failed to parse static nodes: status ${parsedData.status}, error: ${parsedData.error}"
                )
            }
        } catch (e: Exception) {
            // Malformed JSON lands here and leaves any earlier cache untouched.
            logger.e("static_nodes", "MUDEXP_00179: Error parsing static nodes: $e", e)
        }
    }

    fun getStaticNodeBySid(sid: Int): SerializableStaticNodeItem? {
        // Returns null until getStaticNodes or a fetch has filled the cache, and returns the first
        // match if sids repeat.
        return cachedStaticNodes?.find { it.sid == sid }
    }

    fun getStaticNodes(): List<SerializableStaticNodeItem> {
        if (cachedStaticNodes != null) {
            return cachedStaticNodes as List<SerializableStaticNodeItem>
        }
        val data = SerializableStaticNodesResponse.loadFromFile()
        if (data != null) {
            // A file with status 200 but an empty list is treated as invalid and falls through to
            // the warning.
            if (data.status == 200 && data.staticnodes.isNotEmpty()) {
                cachedStaticNodes = data.staticnodes
                return data.staticnodes
            }
            logger.w(
                "static_nodes",
                "MUDEXP_00180: Invalid static nodes data from file: status ${data.status}, error: ${data.error}"
            )
        }
        // Caching the empty list makes later calls skip the file read and return empty until a
        // successful fetch replaces it.
        cachedStaticNodes = emptyList()
        return emptyList()
    }

    // Function to fetch static nodes from the API
    fun fetchStaticNodes() {
        // Returns at once; the result reaches callers only through cachedStaticNodes.
        repositoryScope.launch {
            try {
                logger.i("static_nodes", "Starting to fetch the static nodes.")
                val request = Request.Builder()
                    .url(
                        appConfig.u(
                            "https://vpn-service.example/api/staticnodes"
                        )
                    )
                    .build()

                val client = OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS) // Connection timeout
                    .readTimeout(30, TimeUnit.SECONDS)    // Read timeout
                    .writeTimeout(10, TimeUnit.SECONDS)   // Write timeout
                    .build()

                // execute blocks the thread, which runs on Dispatchers.IO here.
                val response = client.newCall(request).execute()

                if (response.isSuccessful) {
                    val responseBody = response.body?.string() // Fetch the API response
                    response.body?.close()
                    // A null body is skipped without logging.
                    responseBody?.let {
                        parseStaticNodes(it) // Parse the response
                    }
                } else {
                    logger.w("static_nodes", "MUDEXP_00181: Failed to fetch static nodes: ${response.code}")
                    response.close()
                }
            } catch (e: Exception) {
                // Also catches connection and timeout failures; no retry follows.
                logger.e("static_nodes", "MUDEXP_00182: Error fetching static nodes: $e", e)
            }
        }
    }
}
