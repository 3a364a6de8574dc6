/*
 * Keeps one process-wide list of static node items that is fetched over HTTP, held in memory and
 * saved to a file. fetchStaticNodes starts a background IO coroutine that requests the list. On a
 * successful response it passes the body to parseStaticNodes, which accepts the data only when the
 * JSON status is 200, replaces the memory cache, then saves the response. getStaticNodes reads
 * from memory first, then from the file, and otherwise caches an empty list. getStaticNodeBySid
 * searches only the memory cache.
 */
package net.welvilin.vpn.ng.singleton

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import net.welvilin.vpn.ng.network.awaitText
import net.welvilin.vpn.ng.serializable.SerializableStaticNodeItem
import net.welvilin.vpn.ng.serializable.SerializableStaticNodesResponse
import okhttp3.OkHttpClient
import okhttp3.Request

class SingletonStaticNodes(
    private val clientFactory: () -> OkHttpClient = {
        OkHttpClient.Builder()
        .callTimeout(30, TimeUnit.SECONDS)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build()
    },
){
    companion object {
        @Volatile
        private var instance: SingletonStaticNodes? = null
        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists, and
         * the second check inside the lock stops two threads from each creating one.
         */
        fun getInstance(): SingletonStaticNodes {
            return instance ?: synchronized(this) {
                instance ?: SingletonStaticNodes().also { instance = it }
            }
        }
    }

    private val logger: SingletonLogger = SingletonLogger.getInstance()

    // Null means nothing has been loaded yet. An empty list means a load found nothing valid, and
    // later getStaticNodes calls return it without rereading the file until a fetch replaces it.
    @Volatile
    private var cachedStaticNodes: List<SerializableStaticNodeItem>? = null

    private var appConfig: SingletonAppConfig = SingletonAppConfig.getInstance()

    // SupervisorJob keeps one failed fetch from cancelling the scope and later fetches.
    private val repositoryScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val json: Json =
        Json {
            prettyPrint = true
            // Lets responses that carry extra fields still decode.
            ignoreUnknownKeys = true
        }

    private fun parseStaticNodes(jsonData: String) {
        try {
            val response = json.decodeFromString<SerializableStaticNodesResponse>(jsonData)
            if (response.status != 200) {
                logger.w("static_nodes", "MUDEXP_00178: Failed to parse static nodes: status ${response.status}, error: ${response.error}")
                return
            }
            logger.d("static_nodes", "Successfully parsed static nodes.")

            // The memory cache is replaced before the save, so when the save fails the new list
            // stays in use and the failure is only logged.
            cachedStaticNodes = response.staticnodes

            if (!SerializableStaticNodesResponse.saveToFile(response)) {
                logger.w("static_nodes", "MUDEXP_00177: Failed to save static nodes after parsing.")
                return
            }

        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine stops instead of logging it as a parse
            // error.
            if (e is CancellationException) {
                throw e
            }
            logger.e("static_nodes", "MUDEXP_00179: Error parsing static nodes: $e", e)
        }
    }

    // Returns null when the cache is unloaded or no item matches. It never reads the file, so
    // getStaticNodes should run first.
    fun getStaticNodeBySid(sid: Int): SerializableStaticNodeItem? {
        return cachedStaticNodes?.find { it.sid == sid }
    }

    fun getStaticNodes(): List<SerializableStaticNodeItem> {
        cachedStaticNodes?.let { return it }

        val loaded = SerializableStaticNodesResponse.loadFromFile()
        // File data is used only with status 200 and at least one node. For example, status 200
        // with an empty list falls through, logs a warning and caches an empty list.
        if (loaded != null && loaded.status == 200 && loaded.staticnodes.isNotEmpty()) {
            cachedStaticNodes = loaded.staticnodes
            return loaded.staticnodes
        }

        if (loaded != null) {
            logger.w("static_nodes", "MUDEXP_00180: Invalid static nodes data from file: status ${loaded.status}, error: ${loaded.error}")
        }

        cachedStaticNodes = emptyList()
        return emptyList()
    }

    // Returns the Job so callers can join or cancel it. Each call builds a new client from
    // clientFactory.
    fun fetchStaticNodes(): Job {
        return repositoryScope.launch {
            try {
                logger.i("static_nodes", "Starting to fetch the static nodes.")

                val request = Request.Builder()
                    .url(appConfig.u("https://vpn-service.example/api/staticnodes"))
                    .build()

                val response = clientFactory().newCall(request).awaitText()
                // The HTTP result is checked here, and the status field inside the JSON is checked
                // again in parseStaticNodes.
                if (response.isSuccessful) {
                    parseStaticNodes(response.text)
                } else {
                    logger.w("static_nodes", "MUDEXP_00181: Failed to fetch static nodes: ${response.code}")
                }
            } catch (e: Exception) {
                if (e is CancellationException) {
                    throw e
                }
                logger.e("static_nodes", "MUDEXP_00182: Error fetching static nodes: $e", e)
            }
        }
    }
}
