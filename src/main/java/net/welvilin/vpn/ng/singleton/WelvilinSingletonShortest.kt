/*
 * Turns the user's snapshot settings into recommended routes by asking a remote shortest-path
 * service, and keeps the answer for the rest of the app. For the active snapshot, callers only
 * send a signal. One background coroutine on the IO dispatcher drains a conflated channel, reloads
 * the saved snapshot and sign-in, and stores the result in activeSnapshotRecommendedPaths, which
 * the getters at the end read. For a candidate configuration, callers suspend on
 * candidateSnapshotCalculateShortestPaths and get the list back directly, and that field is not
 * touched. Both flows go through calculateSidSafely and calculatePaths, which share a three-minute
 * in-memory cache keyed by the request parameters.
 */
package net.welvilin.vpn.ng.singleton

import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import net.welvilin.vpn.ng.MainApplication
import net.welvilin.vpn.ng.serializable.SerializableDestinationHint
import net.welvilin.vpn.ng.serializable.SerializableSignIn
import net.welvilin.vpn.ng.serializable.SerializableSnapshot
import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig
import net.welvilin.vpn.ng.serializable.SerializableSnapshotNodeMode
import net.welvilin.vpn.ng.serializable.SerializableStaticNodeInfo
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Only getInstance creates it, so the cache, the channel and the single listener coroutine exist
 * once per process.
 */
class WelvilinSingletonShortest private constructor() {
    private val logger = WelvilinSingletonLogger.getInstance()
    private val appConfig = WelvilinSingletonAppConfig.getInstance()
    private val staticNodes = WelvilinSingletonStaticNodes.getInstance()

    /**
     * SupervisorJob stops one failed child, such as a signal sender, from cancelling the listener.
     * Dispatchers.IO suits the blocking OkHttp execute calls made from the listener.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * CONFLATED keeps at most one pending signal. Ten signals sent while a calculation is running
     * lead to just one more run, and send never suspends.
     */
    private val signalChannel = Channel<Unit>(Channel.CONFLATED)

    private var calculationJob: Job? = null

    /**
     * Result for the active snapshot. It is cleared at the start of each run that passes the early
     * checks, so readers can see an empty list while a request is in flight, or after a run that
     * ends without paths.
     */
    var activeSnapshotRecommendedPaths: List<ShortestPathEntry> = emptyList()
        private set

    /**
     * Shared by the active and candidate calculations. It is a ConcurrentHashMap because the
     * public suspend entry point can be called from coroutines other than the listener.
     */
    private val pathCache: MutableMap<CacheKey, CacheEntry> = ConcurrentHashMap()
    /**
     * 180000 ms. An entry stored at t=0 is reused while its age is under 180000 ms, and
     * cleanExpiredCache drops it once the age reaches that value.
     */
    private val cacheExpirationTimeMs: Long = 3 * 60 * 1000 // 3 minutes

    /**
     * Starting the listener here means any signal sent after getInstance returns is picked up,
     * with no separate start call.
     */
    init {
        activeSnapshotStartSignalListener()
    }

    companion object {
        @Volatile
        private var instance: WelvilinSingletonShortest? = null

        fun getInstance(): WelvilinSingletonShortest {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = WelvilinSingletonShortest()
                    }
                }
            }
            return instance!!
        }
    }

    /**
     * Handles signals one at a time in a single coroutine, so two calculations for the active
     * snapshot never overlap.
     */
    private fun activeSnapshotStartSignalListener() {
        calculationJob = coroutineScope.launch {
            for (signal in signalChannel) {
                try {
                    activeSnapshotProcess()
                    // Because of this pause, a burst of signals produces at most one extra run,
                    // starting at least a second after the previous run finished. A failure skips
                    // the pause and goes straight to the next pending signal.
                    delay(1000L)
                } catch (error: Exception) {
                    logger.e("shortest_path_calculation", "MUDEXP_00148: Error processing snapshot for shortest path calculation", error)
                    continue
                }
            }
        }
    }

    /**
     * Reads the saved state again on every run, so it reflects what the snapshot and sign-in files
     * held when the signal was handled, not when it was sent.
     */
    private suspend fun activeSnapshotProcess() {
        logger.i("shortest_path_calculation", "Starting active snapshot process")

        val context = WelvilinSingletonApplicationContext.getContext()
        // While the service runs, the previous recommendations are left untouched. The 3 s wait
        // also holds the listener, so signals that arrive meanwhile wait until it ends.
        if ((context as MainApplication).isWelvilinServiceRunning()) {
            logger.i("shortest_path_calculation", "Service is running, skipping shortest path calculation.")
            delay(3000L)
            return
        }

        val snapshot = SerializableSnapshot.loadFromFile(context)
        val signIn = SerializableSignIn.loadFromFile()
        val user = signIn?.user
        if (user == null) {
            logger.w("shortest_path_calculation", "MUDEXP_00149: No sign-in data available for shortest path calculation")
            return
        }

        val uid = user.uid
        if (uid <= 0) {
            logger.w("shortest_path_calculation", "MUDEXP_00150: Invalid user ID for shortest path calculation: $uid")
            return
        }

        val currentSnapshotId = snapshot.activeSnapshotId
        if (currentSnapshotId == null) {
            logger.w("shortest_path_calculation", "MUDEXP_00151: No current snapshot ID available for shortest path calculation")
            return
        }

        // activeSnapshotId only names the snapshot. The full config is looked up in the loaded
        // list, and an id with no match ends the run.
        val currentSnapshot = snapshot.snapshots.firstOrNull { it.id == currentSnapshotId }
        if (currentSnapshot == null) {
            logger.w("shortest_path_calculation", "MUDEXP_00152: No current snapshot found for shortest path calculation")
            return
        }

        // Cleared before the mode checks, so every later return leaves the list empty rather than
        // stale. That includes a non-Auto primary in Basic mode and a failed request.
        activeSnapshotRecommendedPaths = emptyList()

        val primaryNode = currentSnapshot.selectedPrimaryServer
        val secondaryNode = currentSnapshot.selectedSecondaryServer
        val nodeMode = currentSnapshot.nodeMode
        when (nodeMode) {
            SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_BASIC,
            SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_SIMPLE_FEC -> {
                // Basic and SimpleFEC use only the primary node, and a route is requested only
                // when that node is Auto.
                if (!isAutoNode(primaryNode)) {
                    return
                }

                val destinationHint = currentSnapshot.destinationHint
                if (destinationHint == null) {
                    logger.w("shortest_path_calculation", "MUDEXP_00153: Destination hint is not set for Basic/SimpleFEC mode")
                    return
                }
                val iid = destinationHint.iid
                val rid = destinationHint.rid

                val errorMsg = "MUDEXP_00154: Failed to calculate primary node shortest path"
                // false selects the onlyone query, and both SIDs are -1 because no node is fixed
                // in this mode.
                val result = calculateSidSafely(uid, iid, rid, false, -1, -1, errorMsg)
                if (result != null) {
                    activeSnapshotRecommendedPaths = result
                    logger.d("shortest_path_calculation", "Updated primary node shortest path: ${result.firstOrNull() ?: "None"}")
                } else {
                    return
                }
            }
            SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_ADVANCED -> {
                val destinationHint = currentSnapshot.destinationHint
                if (destinationHint == null) {
                    logger.w("shortest_path_calculation", "MUDEXP_00155: Destination hint is not set for Advanced mode")
                    return
                }

                // At least one side must be Auto; when both nodes are fixed, the run ends with the
                // list empty.
                if(!isAutoNode(primaryNode) && !isAutoNode(secondaryNode)) {
                    return
                }

                activeSnapshotHandleAdvancedOrMultipath(uid, primaryNode, secondaryNode, destinationHint)
            }
            SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_MULTI_PATH -> {
                val destinationHint = currentSnapshot.destinationHint
                if (destinationHint == null) {
                    logger.w("shortest_path_calculation", "MUDEXP_00156: Destination hint is not set for Multi-Path mode")
                    return
                }
                // When both nodes are fixed, the primary is replaced by a node built from "Auto".
                // If that node reads as Auto, the route is computed with sidfrom=-1 and sidto set
                // to the fixed secondary's SID.
                if(!isAutoNode(primaryNode) && !isAutoNode(secondaryNode)) {
                    val tempPrimaryNode = SerializableStaticNodeInfo("Auto")
                    activeSnapshotHandleAdvancedOrMultipath(uid, tempPrimaryNode, secondaryNode, destinationHint)
                } else {
                    activeSnapshotHandleAdvancedOrMultipath(uid, primaryNode, secondaryNode, destinationHint)
                }
            }
        }
    }

    /**
     * Maps the Auto combination to the SID pair sent to the service. An Auto side becomes -1 and a
     * fixed side contributes its sid. For example, an Auto primary with a secondary of SID 42
     * gives sidFrom -1 and sidTo 42.
     */
    private suspend fun activeSnapshotHandleAdvancedOrMultipath(
        uid: Int,
        primaryNode: SerializableStaticNodeInfo,
        secondaryNode: SerializableStaticNodeInfo,
        destinationHint: SerializableDestinationHint
    ) {
        val isPrimaryAuto = isAutoNode(primaryNode)
        val isSecondaryAuto = isAutoNode(secondaryNode)

        val iid = destinationHint.iid
        val rid = destinationHint.rid

        val paths: List<ShortestPathEntry>? = when {
            isPrimaryAuto && isSecondaryAuto -> {
                val errorMsg = "MUDEXP_00157: Failed to calculate advanced/multipath shortest paths"
                calculateSidSafely(uid, iid, rid, true, -1, -1, errorMsg)
            }
            isPrimaryAuto -> {
                val errorMsg = "MUDEXP_00158: Failed to calculate advanced/multipath shortest paths"
                calculateSidSafely(uid, iid, rid, true, -1, secondaryNode.sid, errorMsg)
            }
            isSecondaryAuto -> {
                val errorMsg = "MUDEXP_00159: Failed to calculate advanced/multipath shortest paths"
                calculateSidSafely(uid, iid, rid, true, primaryNode.sid, -1, errorMsg)
            }
            else -> null
        }

        // A null result (a fixed pair, invalid ids or a failed request) keeps the empty list set
        // earlier in the run.
        if (paths != null) {
            activeSnapshotRecommendedPaths = paths
        }
        logger.d("shortest_path_calculation", "Updated advanced/multipath shortest paths: $activeSnapshotRecommendedPaths")
    }

    /**
     * Matches the location text "Auto" or "Automatic" in any letter case, so "AUTO" counts too.
     */
    private fun isAutoNode(node: SerializableStaticNodeInfo): Boolean {
        return node.location.equals("Auto", ignoreCase = true) || node.location.equals("Automatic", ignoreCase = true)
    }

    /**
     * Non-suspending entry point that any thread can call. The launched sender finishes at once,
     * because the conflated channel never makes send wait.
     */
    fun activeSnapshotSendSignal() {
        coroutineScope.launch {
            signalChannel.send(Unit)
        }
    }

    /**
     * Returns the paths for one parameter set, from the cache when fresh and otherwise from the
     * remote service. It throws an IOException or a decoding exception on failure, and
     * calculateSidSafely turns that into null.
     */
    private suspend fun calculatePaths(
        uid: Int,
        iid: Int,
        rid: Int,
        isAdvancedOrMultiPath: Boolean,
        sidFrom: Int,
        sidTo: Int
    ): List<ShortestPathEntry> {
        val cacheKey = CacheKey(uid, iid, rid, isAdvancedOrMultiPath, sidFrom, sidTo)

        // Sweeping before the lookup stops the map from growing with old keys, because entries are
        // otherwise only replaced, never removed.
        cleanExpiredCache()

        val cachedEntry = pathCache[cacheKey]
        // The age is checked again because an entry can age between the sweep and this read.
        if (cachedEntry != null && (System.currentTimeMillis() - cachedEntry.timestamp < cacheExpirationTimeMs)) {
            logger.d("shortest_path_calculation", "Using cached result for parameters: $cacheKey")
            return cachedEntry.paths
        }

        val shortServer = appConfig.u("short.service.example:10012")
        // The two URLs differ only in the onlytwo or onlyone flag, chosen by
        // isAdvancedOrMultiPath. The SID pair is passed unchanged, -1 included.
        val url = if (isAdvancedOrMultiPath) {
            "https://$shortServer/sp/calc?os=android_ng&version=5.0.8&uid=$uid&iid=$iid&rid=$rid&onlytwo=1&sidfrom=$sidFrom&sidto=$sidTo&noUserItemCheck=1"
        } else {
            "https://$shortServer/sp/calc?os=android_ng&version=5.0.8&uid=$uid&iid=$iid&rid=$rid&onlyone=1&sidfrom=$sidFrom&sidto=$sidTo&noUserItemCheck=1"
        }
        logger.i("shortest_path_calculation", "Fetching the shortest paths from $url")

        // A new client is built on each call, with 10 s connect and write timeouts and a 30 s read
        // timeout. A timeout surfaces as an IOException from execute.
        val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()

        // ignoreUnknownKeys lets the response carry fields that ShortestPathResponse does not
        // declare without failing the decode.
        val json = Json { ignoreUnknownKeys = true }

        // Only a body status of 500 leads to another attempt. HTTP errors, other statuses and
        // empty paths throw the first time they occur, and a success returns from the function
        // inside the loop.
        repeat(3) { attempt ->
            val request = Request.Builder().url(url).build()
            val response = client.newCall(request).execute()

            // Checks the HTTP code, not the status inside the JSON body, which is handled below.
            if (!response.isSuccessful) {
                val errorMsg = "MUDEXP_00160: Unexpected code ${response.code} for URL $url"
                logger.w("shortest_path_calculation", errorMsg)
                response.close()
                throw IOException(errorMsg)
            }

            // string() reads the whole body into memory as one String.
            val responseBodyStr = response.body?.string()
            if (responseBodyStr == null) {
                val errorMsg = "MUDEXP_00161: Response body is null for URL $url"
                logger.w("shortest_path_calculation", errorMsg)
                response.body?.close()
                throw IOException(errorMsg)
            }

            response.body?.close()

            val shortestPathResponse =
                json.decodeFromString<ShortestPathResponse>(responseBodyStr)

            // For example, the statuses 500, 500, 200 return the third answer after about 10 s of
            // waiting. Three 500s in a row fall out of the loop to the final throw.
            if (shortestPathResponse.status == 500) {
                logger.w("shortest_path_calculation", "MUDEXP_00162: Received status 500, retrying after 5 seconds")
                delay(5000L)
                return@repeat
            }
            if (shortestPathResponse.status != 200) {
                throw IOException("MUDEXP_00163: Invalid response status ${shortestPathResponse.status} ${shortestPathResponse.msg}.")
            }
            // A non-null but empty list is an error. A missing pathes field instead yields an
            // empty list, which is still cached and returned.
            if (shortestPathResponse.pathes != null && shortestPathResponse.pathes!!.isEmpty()) {
                throw IOException("MUDEXP_00164: Empty paths for URL $url")
            }

            // The second and third SIDs of "a->b->c" are the primary and secondary nodes
            val paths = shortestPathResponse.pathes?.map { pathEntry ->
                val sids = pathEntry.pathSids.split("->").filter { it.isNotEmpty() }
                // The filter above removes the empty segments left by trailing or doubled arrows.
                // For example, "7->12->" gives [7, 12], so the primary is 12 and the secondary is
                // -1.
                val primarySid = if (sids.size >= 2) {
                    try {
                        sids[1].toInt()
                    } catch (e: NumberFormatException) {
                        logger.e("shortest_path_calculation", "MUDEXP_00165: Failed to parse primary SID from ${pathEntry.pathSids}: ${sids[1]}", e)
                        -1
                    }
                } else {
                    -1
                }
                // A segment that isn't an integer becomes -1 with a log entry, instead of failing
                // the whole response.
                val secondarySid = if (sids.size >= 3) {
                    try {
                        sids[2].toInt()
                    } catch (e: NumberFormatException) {
                        logger.e("shortest_path_calculation", "MUDEXP_00166: Failed to parse secondary SID from ${pathEntry.pathSids}: ${sids[2]}", e)
                        -1
                    }
                } else {
                    -1
                }

                pathEntry.copy(
                    pathSidPrimary = primarySid,
                    pathSidSecondary = secondarySid
                )
            } ?: emptyList()

            paths.forEachIndexed { index, pathEntry ->
                logger.i("shortest_path_calculation", "Path #$index: ${pathEntry.path}, SIDs: ${pathEntry.pathSids}, Primary SID: ${pathEntry.pathSidPrimary}, Secondary SID: ${pathEntry.pathSidSecondary}, Expected RTT: ${pathEntry.expectedRttavg} ms, ${pathEntry.expectedRttstd} ms")
            }

            // Only successful answers are cached, stamped with the time they were stored. A
            // failure leaves any older entry in place.
            pathCache[cacheKey] = CacheEntry(paths, System.currentTimeMillis())
            logger.d("shortest_path_calculation", "Cached result for parameters: $cacheKey")

            return paths
        }
        // Reached only when all three attempts saw status 500.
        throw IOException("MUDEXP_00167: Failed to calculate shortest path after 3 attempts")
    }

    /**
     * Collects the expired keys into a separate map first and removes them afterwards, so the
     * removals don't run during the iteration over pathCache.
     */
    private fun cleanExpiredCache() {
        val currentTime = System.currentTimeMillis()
        val expiredKeys = pathCache.filter { currentTime - it.value.timestamp >= cacheExpirationTimeMs }.keys
        expiredKeys.forEach { pathCache.remove(it) }
        if (expiredKeys.isNotEmpty()) {
            logger.d("shortest_path_calculation", "Cleaned ${expiredKeys.size} expired cache entries")
        }
    }

    /**
     * Takes the first entry as the recommendation. Returns null when the last active run produced
     * no paths.
     */
    fun getActiveSnapshotRecommendedPathFirst(): ShortestPathEntry? {
        return activeSnapshotRecommendedPaths.firstOrNull()
    }

    /**
     * Resolves the parsed primary SID of the first path to its static node's location. Returns
     * null when there is no path or the lookup finds no node for that SID.
     */
    fun getActiveSnapshotRecommendedPathFirstPrimarySidLocation(): String? {
        val firstPath = getActiveSnapshotRecommendedPathFirst() ?: return null
        return staticNodes.getStaticNodeBySid(firstPath.pathSidPrimary)?.location
    }

    /**
     * Same as the primary lookup, but for the third hop of the first path.
     */
    fun getActiveSnapshotRecommendedPathFirstSecondarySidLocation(): String? {
        val firstPath = getActiveSnapshotRecommendedPathFirst() ?: return null
        return staticNodes.getStaticNodeBySid(firstPath.pathSidSecondary)?.location
    }

    /**
     * Guard shared by the active and candidate flows. It rejects non-positive item and destination
     * ids before any network call and logs them with the caller's message prefix.
     */
    private suspend fun calculateSidSafely(
        uid: Int,
        iid: Int,
        rid: Int,
        isAdvancedOrMultiPath: Boolean,
        sidFrom: Int,
        sidTo: Int,
        errorMsg: String
    ): List<ShortestPathEntry>? {
        if (iid <= 0) {
            logger.w("shortest_path_calculation", "$errorMsg - Invalid item ID: $iid")
            return null
        }
        if (rid <= 0) {
            logger.w("shortest_path_calculation", "$errorMsg - Invalid item destination ID: $rid")
            return null
        }
        // Any exception but cancellation, including the retry-exhaustion IOException, is logged
        // with the caller's message and turned into null.
        return try {
            calculatePaths(uid, iid, rid, isAdvancedOrMultiPath, sidFrom, sidTo)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.e("shortest_path_calculation", errorMsg, e)
            null
        }
    }

    /**
     * Computes paths for a given configuration and returns them. Unlike the active flow, it does
     * not check whether the service is running and does not touch activeSnapshotRecommendedPaths.
     * It reports every failure as an empty list.
     */
    suspend fun candidateSnapshotCalculateShortestPaths(snapshotConfig: SerializableSnapshotConfig?): List<ShortestPathEntry> {
        val config = snapshotConfig
        if (config == null) {
            logger.w("shortest_path_calculation", "MUDEXP_00168: No snapshot config available for shortest path calculation")
            return emptyList()
        }

        // Sign-in is read from file on each call, so the uid matches the account stored at that
        // moment.
        val signIn = SerializableSignIn.loadFromFile()
        val user = signIn?.user
        if (user == null) {
            logger.w("shortest_path_calculation", "MUDEXP_00169: No sign-in data available for shortest path calculation for specific snapshot")
            return emptyList()
        }

        val uid = user.uid
        if (uid <= 0) {
            logger.w("shortest_path_calculation", "MUDEXP_00170: Invalid user ID for shortest path calculation for specific snapshot: $uid")
            return emptyList()
        }

        val primaryNode = config.selectedPrimaryServer
        val secondaryNode = config.selectedSecondaryServer
        val nodeMode = config.nodeMode

        when (nodeMode) {
            SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_BASIC,
            SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_SIMPLE_FEC -> {
                if (!isAutoNode(primaryNode)) {
                    return emptyList()
                }

                val destinationHint = config.destinationHint
                if (destinationHint == null) {
                    logger.w("shortest_path_calculation", "MUDEXP_00171: Destination hint is not set for Basic/SimpleFEC mode snapshot ${config.id}")
                    return emptyList()
                }
                val iid = destinationHint.iid
                val rid = destinationHint.rid

                val errorMsg = "MUDEXP_00172: Failed to calculate primary node shortest path for snapshot ${config.id}"
                val result = calculateSidSafely(uid, iid, rid, false, -1, -1, errorMsg)
                if (result != null) {
                    logger.d("shortest_path_calculation", "Calculated primary node shortest path for snapshot ${config.id}: ${result.firstOrNull() ?: "None"}")
                    return result
                }
                return emptyList()
            }
            // Advanced and Multi-Path share one branch here. A Multi-Path config with both nodes
            // fixed therefore gets an empty list, rather than the Auto substitution used for the
            // active snapshot.
            SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_ADVANCED,
            SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_MULTI_PATH -> {
                val destinationHint = config.destinationHint
                if (destinationHint == null) {
                    logger.w("shortest_path_calculation", "MUDEXP_00173: Destination hint is not set for Advanced/MultiPath mode snapshot ${config.id}")
                    return emptyList()
                }

                return candidateSnapshotHandleAdvancedOrMultipath(uid, primaryNode, secondaryNode, destinationHint, config.id)
            }
        }
    }

    /**
     * Uses the same SID selection as the active handler, but returns the list instead of storing
     * it. Its error messages carry the snapshot id.
     */
    private suspend fun candidateSnapshotHandleAdvancedOrMultipath(
        uid: Int,
        primaryNode: SerializableStaticNodeInfo,
        secondaryNode: SerializableStaticNodeInfo,
        destinationHint: SerializableDestinationHint,
        snapshotId: String
    ): List<ShortestPathEntry> {
        val isPrimaryAuto = isAutoNode(primaryNode)
        val isSecondaryAuto = isAutoNode(secondaryNode)

        val iid = destinationHint.iid
        val rid = destinationHint.rid

        val paths: List<ShortestPathEntry>? = when {
            // Fully Auto mode
            // primary location, secondary location ==  Auto, Auto
            isPrimaryAuto && isSecondaryAuto -> {
                val errorMsg = "MUDEXP_00174: Failed to calculate secondary node for snapshot $snapshotId"
                calculateSidSafely(uid, iid, rid, true, -1, -1, errorMsg)
            }
            // Semi Auto mode
            // primary location, secondary location ==  Auto, xxx
            isPrimaryAuto -> {
                val errorMsg = "MUDEXP_00175: Failed to calculate primary node for snapshot $snapshotId"
                calculateSidSafely(uid, iid, rid, true, -1, secondaryNode.sid, errorMsg)
            }
            // Semi Auto mode
            // primary location, secondary location ==  xxx, Auto
            isSecondaryAuto -> {
                val errorMsg = "MUDEXP_00176: Failed to calculate secondary node for snapshot $snapshotId"
                calculateSidSafely(uid, iid, rid, true, primaryNode.sid, -1, errorMsg)
            }
            // No Auto mode
            // primary location, secondary location ==  xxx, xxx
            else -> null
        }

        // A fixed pair and a failed request both come back as an empty list.
        val result = paths ?: emptyList()
        logger.d("shortest_path_calculation", "Calculated advanced/multipath for snapshot $snapshotId: $result")
        return result
    }
}
