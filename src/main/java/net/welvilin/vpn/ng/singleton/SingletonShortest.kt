/*
 * Works out recommended server routes for a snapshot's destination by asking a remote
 * path-calculation endpoint, caching the answers, and feeding them to automatic route resolvers.
 * Resolvers call calculateActiveRoutes, which derives source and target server ids from the
 * snapshot, goes through calculatePaths and its mutex-guarded cache, then maps the first returned
 * path's server ids onto static node entries. The shared resolver's state is published as
 * activeRouteState, while prepareSnapshot runs a short-lived resolver for a single snapshot. Every
 * cached fetch shares pathCache under cacheMutex, so all calculations, including retries and their
 * pauses, run one at a time. The candidate-snapshot functions reuse the same fetch but turn
 * failures into empty lists.
 */
package net.welvilin.vpn.ng.singleton

import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

import okhttp3.OkHttpClient
import okhttp3.Request

import net.welvilin.vpn.ng.MainApplication
import net.welvilin.vpn.ng.network.awaitText
import net.welvilin.vpn.ng.serializable.SerializableSignIn
import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig
import net.welvilin.vpn.ng.serializable.SerializableSnapshotNodeMode
import net.welvilin.vpn.ng.serializable.SerializableStaticNodeInfo
import net.welvilin.vpn.ng.serializable.SerializableStaticNodeItem
import net.welvilin.vpn.ng.serializable.usesSecondaryServer
import net.welvilin.vpn.ng.tunnel.AutomaticRoutePhase
import net.welvilin.vpn.ng.tunnel.AutomaticRouteResolver
import net.welvilin.vpn.ng.tunnel.AutomaticRouteState
import net.welvilin.vpn.ng.tunnel.AutomaticRoutes
import net.welvilin.vpn.ng.tunnel.RoutePreparationProgress

/**
 * Each collaborator is a function parameter with a working default, so the class can run with
 * substitutes. The default client allows 10 seconds to connect or write, 30 seconds to read and 30
 * seconds for a whole call, and the default retry pause is 5 seconds. The scope given here backs
 * only the shared resolver; prepareSnapshot builds its own.
 */
class SingletonShortest internal constructor(
    private val loadSignIn: () -> SerializableSignIn? = SerializableSignIn::loadFromFile,
    private val getNodes: () -> List<SerializableStaticNodeItem> = {
        SingletonStaticNodes.getInstance().getStaticNodes()
    },
    private val clientFactory: () -> OkHttpClient = {
        OkHttpClient.Builder()
            .callTimeout(30, TimeUnit.SECONDS)
            .connectTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    },
    private val now: () -> Long = { System.currentTimeMillis() },
    private val retryPause: suspend () -> Unit = { delay(5_000) },
    private val prepareRtt: suspend (Int, Boolean, (RoutePreparationProgress) -> Unit) -> Unit = { uid, staged, onProgress ->
        SingletonRttCheck.getInstanceSync().prepareForRoutes(uid, staged, onProgress)
    },
    coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {

    companion object {
        @Volatile
        private var instance: SingletonShortest? = null

        /**
         * Double-checked locking: the volatile field lets callers skip the lock once it is set,
         * and the second null check inside synchronized stops two threads that both saw null from
         * each building an instance. The singleton is built with the default constructor
         * arguments.
         */
        fun getInstance(): SingletonShortest {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = SingletonShortest()
                    }
                }
            }
            return instance!!
        }
    }

    private val logger: SingletonLogger = SingletonLogger.getInstance()
    private val appConfig = SingletonAppConfig.getInstance()
    // Keyed by every request parameter, so a result for one uid, destination, request form or
    // pinned server never answers a different request. It is read or written only while cacheMutex
    // is held.
    private val pathCache = mutableMapOf<ShortestCacheKey, ShortestCacheEntry>()
    private val cacheMutex = Mutex()
    // Three minutes, or 180000 ms. An entry written at time 1000 is still served at 180999, and
    // cleanExpiredCache drops it from 181000 on.
    private val cacheExpirationTimeMs = 3 * 60 * 1000L
    // Long-lived resolver whose state is exposed below; calculation failures are logged here
    // rather than thrown to callers. Its prepare step ignores the snapshot it is given. If no
    // signed-in uid above zero exists, it fails with IllegalArgumentException before any RTT
    // preparation starts.
    private val resolver = AutomaticRouteResolver(
        scope = coroutineScope,
        calculate = ::calculateActiveRoutes,
        onError = { throwable ->
            logger.e(
                "shortest_path_calculation",
                "MUDEXP_00355: Failed to calculate automatic servers",
                throwable,
            )
        },
        prepare = { snapshot, staged, onProgress ->
            val uid = loadSignIn()?.user?.uid ?: 0
            require(uid > 0) { "Sign in to prepare automatic servers" }
            prepareRtt(uid, staged, onProgress)
        },
    )
    // Mirrors the shared resolver, which refreshActiveSnapshot and activatePrepared drive; states
    // produced inside prepareSnapshot never appear here.
    val activeRouteState: StateFlow<AutomaticRouteState> = resolver.state

    // Prepares routes for one snapshot without touching the shared resolver, and returns the final
    // state for the caller to keep or pass on, for example to activatePrepared.
    suspend fun prepareSnapshot(
        snapshot: SerializableSnapshotConfig,
        onProgress: (AutomaticRouteState) -> Unit,
    ): AutomaticRouteState = withContext(Dispatchers.IO) {
        coroutineScope {
            // The resolver is given this call's own scope, so any work it launches is a child of
            // this call and is cancelled if the caller is. Unlike the shared resolver, it gets no
            // onError handler.
            val preparer = AutomaticRouteResolver(
                scope = this,
                calculate = ::calculateActiveRoutes,
                prepare = { _, staged, prepareProgress ->
                    val uid = withContext(Dispatchers.IO) { loadSignIn()?.user?.uid ?: 0 }
                    require(uid > 0) { "Sign in to prepare automatic servers" }
                    prepareRtt(uid, staged, prepareProgress)
                },
            )
            preparer.refresh(snapshot)
            // onProgress sees every state, including the final one. Waiting stops at the first
            // failure or at the first state ready for this exact snapshot (compared with equals).
            preparer.state.first { state ->
                onProgress(state)
                state.phase == AutomaticRoutePhase.FAILED || state.isReadyFor(snapshot)
            }
        }
    }

    fun activatePrepared(state: AutomaticRouteState) {
        val application = SingletonApplicationContext.getContext() as MainApplication
        // Allowed only while the service reports it is not running. Otherwise check throws
        // IllegalStateException with a generic message, so the shared resolver is never changed
        // while the service runs.
        check(!application.isWelvilinServiceRunning()) { "Check failed." }
        resolver.activate(state)
    }

    fun refreshActiveSnapshot(
        snapshot: SerializableSnapshotConfig?,
        forceRefresh: Boolean = false,
    ) {
        val application = SingletonApplicationContext.getContext() as MainApplication
        // Unlike activatePrepared, a running service makes this call a silent no-op instead of an
        // error. A null snapshot is passed on for the resolver to handle.
        if (!application.isWelvilinServiceRunning()) {
            resolver.refresh(snapshot, forceRefresh)
        }
    }

    // Turns a snapshot into a concrete primary server and an optional secondary server. The
    // preconditions fail with IllegalArgumentException: the uid must be above zero, the
    // destination hint must exist, and its iid and rid must both be positive.
    internal suspend fun calculateActiveRoutes(
        snapshot: SerializableSnapshotConfig,
        forceRefresh: Boolean,
    ): AutomaticRoutes {
        val uid = loadSignIn()?.user?.uid ?: 0
        require(uid > 0) { "Sign in to calculate automatic servers" }
        val destination = requireNotNull(snapshot.destinationHint)
        require(destination.iid > 0 && destination.rid > 0) { "Choose a destination" }
        // Whether a server is automatic is decided only by its location text.
        val primaryAuto = snapshot.selectedPrimaryServer.isAutoNode()
        val secondaryAuto = snapshot.selectedSecondaryServer.isAutoNode()
        val advancedOrMultipath =
            snapshot.nodeMode == SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_MULTI_PATH
        val shouldCalculate = snapshot.usesSecondaryServer
        // A pinned server id is sent only for a server that is not automatic. sidTo carries the
        // secondary only when the snapshot uses a secondary, and sidFrom carries the primary
        // unless the mode is multi-path with a pinned secondary. Example: a multi-path snapshot
        // that uses a secondary, with servers 12 and 34 pinned, sends sidFrom -1 and sidTo 34. A
        // non-multi-path snapshot with primary 12 pinned sends sidFrom 12. usesSecondaryServer
        // also selects the two-server request form.
        val calculation = calculatePaths(
            uid = uid,
            iid = destination.iid,
            rid = destination.rid,
            isAdvancedOrMultiPath = shouldCalculate,
            sidFrom = if (!primaryAuto && (!advancedOrMultipath || secondaryAuto)) {
                snapshot.selectedPrimaryServer.sid
            } else {
                -1
            },
            sidTo = if (snapshot.usesSecondaryServer && !secondaryAuto) {
                snapshot.selectedSecondaryServer.sid
            } else {
                -1
            },
            forceRefresh = forceRefresh,
        )
        // Only the top-ranked path decides the servers; the full list still travels in
        // AutomaticRoutes.
        val entry = calculation.firstOrNull() ?: throw IOException("No recommended routes")
        val nodes = getNodes()
        // Automatic servers are looked up in the static node list by the sid parsed from the path.
        // A sid of -1, or one absent from the list, yields null and trips the require below.
        val primary = if (primaryAuto) {
            findNodeInfo(nodes, entry.pathSidPrimary)
        } else {
            snapshot.selectedPrimaryServer
        }
        // When the snapshot does not use a secondary, none is returned even if one is selected,
        // and the distinctness check below passes trivially.
        val secondary = if (!shouldCalculate) {
            null
        } else if (secondaryAuto) {
            findNodeInfo(nodes, entry.pathSidSecondary)
        } else {
            snapshot.selectedSecondaryServer
        }
        // A resolved or pinned server must have a positive sid and a non-blank ip. A secondary is
        // required only when the snapshot uses one.
        require(primary != null && primary.sid > 0 && primary.ip.isNotBlank()) {
            "Primary server is unavailable"
        }
        require(!shouldCalculate || (secondary != null && secondary.sid > 0 && secondary.ip.isNotBlank())) {
            "Secondary server is unavailable"
        }
        // Example: an automatic primary that resolves to sid 34 together with a secondary pinned
        // at 34 fails here, so the route never uses the same server twice.
        require(secondary == null || primary.sid != secondary.sid) {
            "The two servers must be different"
        }
        return AutomaticRoutes(calculation, primary, secondary)
    }

    // Copies the four fields a server choice needs from the first node with a matching sid; any
    // later node with the same sid is ignored.
    private fun findNodeInfo(
        nodes: List<SerializableStaticNodeItem>,
        sid: Int,
    ): SerializableStaticNodeInfo? =
        nodes.firstOrNull { it.sid == sid }?.let { node ->
            SerializableStaticNodeInfo(
                location = node.location,
                sid = node.sid,
                ip = node.ip,
                privateIP = node.privateIP,
            )
        }

    // Case-insensitive exact match: "AUTO" and "automatic" count as automatic, but "Auto " with a
    // trailing space does not.
    private fun SerializableStaticNodeInfo.isAutoNode(): Boolean =
        location.equals("Auto", ignoreCase = true) ||
            location.equals("Automatic", ignoreCase = true)

    /**
     * Calculate the shortest paths for the given destination and nodes
     *
     * Uses mutex to ensure only one calculation is performed at a time.
     * Results are cached for 3 minutes to avoid redundant calculations.
     *
     * @param iid Item ID
     * @param rid Item destination ID
     * @param isAdvancedOrMultiPath If true, calculate shortest path for both primary and secondary
     *   nodes else just calculate shortest path for primary node
     * @param sidFrom Source node ID (-1 for auto)
     * @param sidTo Destination node ID (-1 for auto)
     * @param forceRefresh If true, bypass cache and recalculate paths
     * @return List of ShortestPathEntry objects containing path information
     */
    private suspend fun calculatePaths(
        uid: Int,
        iid: Int,
        rid: Int,
        isAdvancedOrMultiPath: Boolean,
        sidFrom: Int,
        sidTo: Int,
        forceRefresh: Boolean = false
    ): List<ShortestPathEntry> = withContext(Dispatchers.IO) {
        // The lookup, the fetch, the retries and the pauses all run under one lock shared by all
        // keys. A second call, even for a different destination, can therefore wait for the full
        // fetch time. When two identical calls overlap, the second then finds the fresh cache
        // entry unless it forces a refresh.
        cacheMutex.withLock {
            calculatePathsLocked(
                uid = uid,
                iid = iid,
                rid = rid,
                isAdvancedOrMultiPath = isAdvancedOrMultiPath,
                sidFrom = sidFrom,
                sidTo = sidTo,
                forceRefresh = forceRefresh,
            )
        }
    }

    private suspend fun calculatePathsLocked(
        uid: Int,
        iid: Int,
        rid: Int,
        isAdvancedOrMultiPath: Boolean,
        sidFrom: Int,
        sidTo: Int,
        forceRefresh: Boolean,
    ): List<ShortestPathEntry> {
        // uid, destination, request form and both sids make up the key. forceRefresh is not part
        // of it, so a forced result is then served to later normal calls.
        val cacheKey = ShortestCacheKey(
            uid = uid,
            iid = iid,
            rid = rid,
            isAdvancedOrMultiPath = isAdvancedOrMultiPath,
            sidFrom = sidFrom,
            sidTo = sidTo
        )

        // Force refresh: remove cache entry if requested
        if (forceRefresh) {
            pathCache.remove(cacheKey)
        }

        // Check cache and clean expired entries
        cleanExpiredCache()
        // cleanExpiredCache has just removed entries aged at least the expiry, so a hit here is
        // normally fresh; the age test repeats the check with a new timestamp.
        val cachedEntry = pathCache[cacheKey]
        if (cachedEntry != null) {
            val now = now()
            val age = now - cachedEntry.timestamp
            if (age < cacheExpirationTimeMs) {
                logger.d("shortest_path_calculation", "Using cached result for parameters: $cacheKey")
                return cachedEntry.paths
            }
        }

        // Build URL based on firewall bypass mode
        val isFirewallBypassModeEnabled = appConfig.isFirewallBypassModeEnabled()
        // Firewall bypass mode takes the host from app configuration; otherwise a fixed host and
        // port are used.
        val baseUrl = if (isFirewallBypassModeEnabled) {
            appConfig.u("routes.example")
        } else {
            "routes.example:10012"
        }

        // The two forms differ only in asking for two-server paths or one-server paths. A value of
        // -1 in sidfrom or sidto leaves that server for the endpoint to choose.
        val url = if (isAdvancedOrMultiPath) {
            "https://${baseUrl}/sp/calc?os=android_ng&version=5.1.15&uid=$uid&iid=$iid&rid=$rid&onlytwo=1&sidfrom=${sidFrom}&sidto=${sidTo}&noUserItemCheck=1"
        } else {
            "https://${baseUrl}/sp/calc?os=android_ng&version=5.1.15&uid=$uid&iid=$iid&rid=$rid&onlyone=1&sidfrom=${sidFrom}&sidto=${sidTo}&noUserItemCheck=1"
        }

        logger.i("shortest_path_calculation", "Fetching the shortest paths from $url")
        // A new client is built for each uncached fetch, and all retries of that fetch share it.
        val client = clientFactory()

        // Create JSON parser that ignores unknown keys
        val json = Json { ignoreUnknownKeys = true }

        // Up to three requests are made. Each response with a retryable status is followed by
        // retryPause, the last one included. With the default 5-second pause, the worst case is
        // three fetches plus 15 seconds of waiting before the final IOException.
        val maxRetries = 3
        for (attempt in 1..maxRetries) {
            val request = Request.Builder()
                .url(url)
                .build()

            val response = client.newCall(request).awaitText()
            // Failures at the HTTP level are not retried: an unsuccessful response throws at once
            // and leaves the cache unchanged.
            if (!response.isSuccessful) {
                val errorMessage = "MUDEXP_00160: Unexpected code ${response.code} for URL $url"
                logger.w("shortest_path_calculation", errorMessage)
                throw IOException(errorMessage)
            }

            val responseString = response.text
            // A body that cannot be parsed throws out of the loop without a retry; unknown fields
            // are ignored by the parser built above.
            val pathResponse = json.decodeFromString<ShortestPathResponse>(responseString)

            // Check status code and handle 500 error with retry
            if (pathResponse.status == 500 || (pathResponse.status == 200 && pathResponse.pathes.isNullOrEmpty())) {
                // A status is retryable when the body's own status is 500, or when it is 200 with
                // a missing or empty path list; the HTTP response itself was already successful.
                logger.w("shortest_path_calculation", "MUDEXP_00162: Received status 500, retrying after 5 seconds")
                retryPause()
                continue // Retry
            }

            // Any other body status, such as 404, ends the calculation with the server's message
            // included in the exception.
            if (pathResponse.status != 200) {
                val errorMessage = "MUDEXP_00163: Invalid response status ${pathResponse.status} ${pathResponse.msg}."
                throw IOException(errorMessage)
            }

            if (pathResponse.pathes?.isEmpty() == true) {
                val errorMessage = "MUDEXP_00164: Empty paths for URL $url"
                throw IOException(errorMessage)
            }

            // Parse pathSids to extract primary and secondary SIDs
            val parsedPaths = pathResponse.pathes?.map { path ->
                val pathSids = path.pathSids.split("->").filter { it.isNotEmpty() }
                // Example: pathSids "1->12->34->7" splits into four parts, giving primary 12 from
                // index 1 and secondary 34 from index 2, while "1->12" gives primary 12 and
                // secondary -1. Empty parts from doubled or trailing arrows are filtered out
                // first, which shifts later ids down one place.
                val primarySid = if (pathSids.size >= 2) {
                    // A part that is not a number is logged and becomes -1, which later makes
                    // findNodeInfo return null for that server.
                    try {
                        pathSids[1].toInt()
                    } catch (e: NumberFormatException) {
                        logger.e("shortest_path_calculation", "MUDEXP_00165: Failed to parse primary SID from ${path.pathSids}: ${pathSids[1]}", e)
                        -1
                    }
                } else {
                    -1
                }
                val secondarySid = if (pathSids.size >= 3) {
                    try {
                        pathSids[2].toInt()
                    } catch (e: NumberFormatException) {
                        logger.e("shortest_path_calculation", "MUDEXP_00166: Failed to parse secondary SID from ${path.pathSids}: ${pathSids[2]}", e)
                        -1
                    }
                } else {
                    -1
                }
                // copy keeps every other field of the entry, so callers receive the RTT figures
                // and the raw path text unchanged.
                path.copy(
                    pathSidPrimary = primarySid,
                    pathSidSecondary = secondarySid,
                )
            } ?: emptyList()
            parsedPaths.forEachIndexed { index, path ->
                logger.i("shortest_path_calculation", "Path #$index: ${path.path}, SIDs: ${path.pathSids}, Primary SID: ${path.pathSidPrimary}, Secondary SID: ${path.pathSidSecondary}, Expected RTT: ${path.expectedRttavg} ms, ${path.expectedRttstd} ms")
            }

            // If the caller was cancelled while the fetch ran, this throws before the cache write,
            // so a cancelled request never stores its result.
            currentCoroutineContext().ensureActive()
            // The timestamp is taken after the fetch, so the three minutes count from when the
            // answer arrived.
            pathCache[cacheKey] = ShortestCacheEntry(parsedPaths, now())
            logger.d("shortest_path_calculation", "Cached result for parameters: $cacheKey")
            return parsedPaths
        }

        // Every attempt was answered with a retryable status
        val errorMessage = "MUDEXP_00167: Failed to calculate shortest path after $maxRetries attempts"
        // Reached only when all three attempts took the retry branch; no cache entry is written
        // for this key.
        throw IOException(errorMessage)
    }

    /**
     * Remove expired cache entries
     * Must be called while holding the cacheMutex lock
     */
    private fun cleanExpiredCache() {
        // One timestamp is used for every entry, and the keys are collected before any removal, so
        // the map is not changed while it is being iterated.
        val now = now()
        val expiredKeys = pathCache.asSequence()
            .filter { (_, entry) -> (now - entry.timestamp) >= cacheExpirationTimeMs }
            .map { it.key }
            .toList()

        expiredKeys.forEach { pathCache.remove(it) }
        if (expiredKeys.isNotEmpty()) {
            logger.d("shortest_path_calculation", "Cleaned ${expiredKeys.size} expired cache entries")
        }
    }

    // Wraps calculatePaths for the candidate functions: an iid or rid of zero or below, and any
    // failure other than cancellation, becomes a logged null. Cancellation is rethrown, so a
    // cancelled caller stops instead of treating it as an empty result. The cache is used as
    // normal, because forceRefresh keeps its default of false.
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
            logger.w("shortest_path_calculation", "MUDEXP_00328: $errorMsg - Invalid item ID: $iid")
            return null
        }
        if (rid <= 0) {
            logger.w("shortest_path_calculation", "MUDEXP_00329: $errorMsg - Invalid item destination ID: $rid")
            return null
        }
        return try {
            calculatePaths(uid, iid, rid, isAdvancedOrMultiPath, sidFrom, sidTo)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.e("shortest_path_calculation", "MUDEXP_00330: $errorMsg", e)
            null
        }
    }

    /**
     * Calculate shortest path for a candidate snapshot without affecting RTT ping mechanism
     *
     * This function calculates the shortest paths for a specific snapshot configuration
     * without setting up or interfering with the RTT ping system.
     *
     * @param snapshotConfig The snapshot configuration for which to calculate shortest paths
     * @return List of ShortestPathEntry objects, or empty list if calculation fails
     */
    suspend fun candidateSnapshotCalculateShortestPaths(
        snapshotConfig: net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig?,
    ): List<ShortestPathEntry> {
        // Counterpart of calculateActiveRoutes that never throws for bad input: every missing
        // input, selection with nothing automatic or failed fetch returns an empty list. The
        // servers are not resolved to node entries.
        if (snapshotConfig == null) {
            logger.w("shortest_path_calculation", "MUDEXP_00168: No snapshot config available for shortest path calculation")
            return emptyList()
        }

        // Get uid from sign-in data
        val signIn = loadSignIn()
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

        val primarySelectedNode = snapshotConfig.selectedPrimaryServer
        val secondarySelectedNode = snapshotConfig.selectedSecondaryServer
        val nodeMode = snapshotConfig.nodeMode

        // The when is returned as a value and has no else branch, so its branches must cover every
        // node mode.
        return when (nodeMode) {
            SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_BASIC,
            SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_SIMPLE_FEC -> {
                // Basic/SimpleFEC mode: Only handle when primary node location is "Auto"
                if (!primarySelectedNode.isAutoNode()) {
                    // In these modes a pinned primary needs no calculation, and the secondary
                    // server is never considered.
                    return emptyList()
                }

                val destinationHint = snapshotConfig.destinationHint
                if (destinationHint == null) {
                    logger.w("shortest_path_calculation", "MUDEXP_00171: Destination hint is not set for Basic/SimpleFEC mode snapshot ${snapshotConfig.id}")
                    return emptyList()
                }

                val iid = destinationHint.iid
                val rid = destinationHint.rid

                val errorMsg = "MUDEXP_00172: Failed to calculate primary node shortest path for snapshot ${snapshotConfig.id}"
                // Both sids are -1 and the one-server form is requested, so the endpoint chooses
                // the primary freely; the result is logged and returned as is.
                val primaryPaths = calculateSidSafely(
                    uid,
                    iid,
                    rid,
                    isAdvancedOrMultiPath = false,
                    -1,
                    -1,
                    errorMsg
                ) ?: return emptyList()

                logger.d("shortest_path_calculation", "Calculated primary node shortest path for snapshot ${snapshotConfig.id}: ${primaryPaths.firstOrNull() ?: "None"}")
                primaryPaths
            }

            SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_ADVANCED,
            SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_MULTI_PATH -> {
                // Advanced/MultiPath mode: Handle when primary or secondary node location is "Auto"
                val destinationHint = snapshotConfig.destinationHint
                if (destinationHint == null) {
                    logger.w("shortest_path_calculation", "MUDEXP_00173: Destination hint is not set for Advanced/MultiPath mode snapshot ${snapshotConfig.id}")
                    return emptyList()
                }

                // Unlike the basic branch, iid and rid are not checked here; calculateSidSafely
                // checks them and returns null for ids that are not positive.
                val advancedPaths = candidateSnapshotHandleAdvancedOrMultipath(
                    uid,
                    primarySelectedNode,
                    secondarySelectedNode,
                    destinationHint,
                    snapshotConfig.id
                )
                advancedPaths
            }
        }
    }

    /**
     * Handle shortest path calculation for Advanced/MultiPath modes
     */
    private suspend fun candidateSnapshotHandleAdvancedOrMultipath(
        uid: Int,
        primaryNode: net.welvilin.vpn.ng.serializable.SerializableStaticNodeInfo,
        secondaryNode: net.welvilin.vpn.ng.serializable.SerializableStaticNodeInfo,
        destinationHint: net.welvilin.vpn.ng.serializable.SerializableDestinationHint,
        snapshotId: String
    ): List<ShortestPathEntry> {
        val isPrimaryAuto = primaryNode.isAutoNode()
        val isSecondaryAuto = secondaryNode.isAutoNode()

        val iid = destinationHint.iid
        val rid = destinationHint.rid

        // The two automatic flags decide which servers to pin. If both are automatic, both sids
        // are -1; if only one is, the other's sid is sent; if both are pinned, no request is made
        // and the result is an empty list. Every request uses the two-server form, and a null from
        // calculateSidSafely also becomes an empty list.
        val advancedPaths = when {
            isPrimaryAuto && isSecondaryAuto -> {
                // Both nodes are "Auto", find optimal for both
                val errorMsg = "MUDEXP_00174: Failed to calculate secondary node for snapshot $snapshotId"
                calculateSidSafely(
                    uid,
                    iid,
                    rid,
                    isAdvancedOrMultiPath = true,
                    -1,
                    -1,
                    errorMsg
                )
            }

            isPrimaryAuto -> {
                // Primary is "Auto", find optimal primary considering secondary
                val errorMsg = "MUDEXP_00175: Failed to calculate primary node for snapshot $snapshotId"
                calculateSidSafely(
                    uid,
                    iid,
                    rid,
                    isAdvancedOrMultiPath = true,
                    -1,
                    secondaryNode.sid,
                    errorMsg
                )
            }

            isSecondaryAuto -> {
                // Secondary is "Auto", find optimal secondary considering primary
                val errorMsg = "MUDEXP_00176: Failed to calculate secondary node for snapshot $snapshotId"
                calculateSidSafely(
                    uid,
                    iid,
                    rid,
                    isAdvancedOrMultiPath = true,
                    primaryNode.sid,
                    -1,
                    errorMsg
                )
            }

            else -> null
        } ?: emptyList()
        // The whole list is logged here, whereas the basic branch logs only its first entry.
        logger.d("shortest_path_calculation", "Calculated advanced/multipath for snapshot $snapshotId: $advancedPaths")
        return advancedPaths
    }

}
