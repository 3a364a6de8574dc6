/*
 * Runs a background daemon thread that measures round-trip times to a list of nodes and uploads
 * the per-node averages and deviations for the signed-in user. Each loop pass waits while the node
 * list is empty, the VPN is running or the screen is off; otherwise it pings every node through a
 * bounded executor and records progress in the `measurements` state flow. Uploads go through
 * `syncRTTInfo` under a mutex. Each upload is tied to one user id and one value of
 * `measurementGeneration`. `resetRtt` bumps that generation so in-flight pings and uploads are
 * dropped. Coroutine callers use `prepareForRoutes`, and `init` must be called before any
 * measuring happens.
 */
package net.welvilin.vpn.ng.singleton

import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import net.welvilin.vpn.ng.network.awaitText
import net.welvilin.vpn.ng.serializable.SerializableRttInfo
import net.welvilin.vpn.ng.tunnel.RoutePreparationProgress
import net.welvilin.vpn.ng.tunnel.RttMeasurement
import net.welvilin.vpn.ng.tunnel.prepareRttForRoute
import net.welvilin.vpn.ng.tunnel.rttUploadAccepted
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * RTT (Round Trip Time) check singleton instance
 * Performs RTT measurements to static nodes and synchronizes results with the server API
 */
class SingletonRttCheck(private val dependencies: RttDependencies = RttDependencies()) {

    /**
     * Settings live in the companion, so every instance shares them and `updateSettings` changes
     * them for all instances at once.
     */
    companion object {
        // Default settings
        private const val DEFAULT_MAX_RTT_TEST_CYCLES = 2
        private const val DEFAULT_MAX_SERVER_SYNC_COUNT = 3
        private const val DEFAULT_MAX_CONCURRENT_PINGS = 3
        private const val DEFAULT_RTT_CHECK_INTERVAL_SECONDS = 3L
        private const val DEFAULT_SCREEN_OFF_WAIT_SECONDS = 5L
        private const val DEFAULT_SERVICE_RUNNING_WAIT_SECONDS = 3L
        private const val DEFAULT_RTT_PROTOCOL = 0

        // Settings variables, changed through updateSettings
        @Volatile private var MAX_RTT_TEST_CYCLES = DEFAULT_MAX_RTT_TEST_CYCLES
        @Volatile private var MAX_SERVER_SYNC_COUNT = DEFAULT_MAX_SERVER_SYNC_COUNT
        /**
         * Marked volatile so the monitor thread sees new values without locking. This one is also
         * read once, when an instance builds its executor.
         */
        @Volatile private var MAX_CONCURRENT_PINGS = DEFAULT_MAX_CONCURRENT_PINGS
        @Volatile private var RTT_CHECK_INTERVAL_SECONDS = DEFAULT_RTT_CHECK_INTERVAL_SECONDS
        @Volatile private var SCREEN_OFF_WAIT_SECONDS = DEFAULT_SCREEN_OFF_WAIT_SECONDS
        @Volatile private var SERVICE_RUNNING_WAIT_SECONDS = DEFAULT_SERVICE_RUNNING_WAIT_SECONDS
        /**
         * Passed unchanged to `dependencies.measure`; the codes are listed on `updateSettings`.
         */
        @Volatile private var RTT_PROTOCOL = DEFAULT_RTT_PROTOCOL

        /**
         * Read and written only inside the synchronized `getInstanceSync`. Instances built
         * directly with custom dependencies never replace it.
         */
        private var instance: SingletonRttCheck? = null

        /**
         * Get singleton instance (synchronized)
         */
        @Synchronized
        fun getInstanceSync(): SingletonRttCheck {
            // The first call creates the instance with default dependencies; later calls return
            // that same object.
            return instance ?: SingletonRttCheck().also { instance = it }
        }

        /**
         * Update settings
         * @param maxRttTestCycles Maximum RTT test cycles
         * @param maxServerSyncCount Maximum server sync count
         * @param maxConcurrentPings Maximum concurrent ping operations
         * @param rttCheckIntervalSeconds RTT check interval in seconds
         * @param screenOffWaitSeconds Wait time when screen is off
         * @param serviceRunningWaitSeconds Wait time when service is running
         * @param rttProtocol RTT measurement protocol (0=TCP, 1=UDP, 2=ICMP)
         */
        fun updateSettings(
            maxRttTestCycles: Int,
            maxServerSyncCount: Int,
            maxConcurrentPings: Int,
            rttCheckIntervalSeconds: Long,
            screenOffWaitSeconds: Long,
            serviceRunningWaitSeconds: Long,
            rttProtocol: Int
        ) {
            // Each field is written separately, so a concurrent reader can briefly see a mix of
            // old and new values.
            MAX_RTT_TEST_CYCLES = maxRttTestCycles
            MAX_SERVER_SYNC_COUNT = maxServerSyncCount
            MAX_CONCURRENT_PINGS = maxConcurrentPings
            RTT_CHECK_INTERVAL_SECONDS = rttCheckIntervalSeconds
            SCREEN_OFF_WAIT_SECONDS = screenOffWaitSeconds
            SERVICE_RUNNING_WAIT_SECONDS = serviceRunningWaitSeconds
            RTT_PROTOCOL = rttProtocol

        }
    }

    private val logger = SingletonLogger.getInstance()
    private val appConfig = SingletonAppConfig.getInstance()
    /**
     * The pool size comes from the setting at construction time. Later `updateSettings` calls only
     * change the `activeWorkers` throttle in `testPingToStaticnodes`.
     */
    private val pingExecutor = dependencies.executor(MAX_CONCURRENT_PINGS)
    /**
     * Created here but started only by `init`. A Java thread can be started just once.
     */
    private val monitorThread = Thread { pingMonitorLoop() }

    // Configuration and state
    private val isRttSyncForced = AtomicBoolean(true)
    /**
     * Counts successful uploads. After-test uploads stop once it reaches `MAX_SERVER_SYNC_COUNT`,
     * and `resetRtt` sets it back to 0.
     */
    private val serverSyncCompletedCount = AtomicInteger(0)
    private val completedPingTestsCount = AtomicInteger(0)
    /**
     * Counts full cycles. It caps testing at `MAX_RTT_TEST_CYCLES + 1` and is sent in each upload,
     * with a minimum of 1.
     */
    private val completedRttCycles = AtomicInteger(0)

    /**
     * Set by `resetRtt` and consumed once by the submit loop, which then abandons the current
     * cycle.
     */
    private val isRttTestBreakNeeded = AtomicBoolean(false)
    private val isMonitorRunning = AtomicBoolean(false)

    // Thread safety for pool management
    private val activeWorkers = AtomicInteger(0)

    // Thread-safe measurement and sync state
    private val measurements = MutableStateFlow(RttMeasurement())
    /**
     * Holds the uid of the last upload, and 0 when none has happened. While it matches, non-forced
     * sync requests count as already done.
     */
    private val syncedUid = AtomicInteger(0)
    /**
     * `resetRtt` increments this. Ping results and uploads started under an older value are
     * discarded.
     */
    private val measurementGeneration = AtomicInteger(0)
    /**
     * Serializes uploads from the monitor thread's `runBlocking` calls and from
     * `prepareForRoutes`.
     */
    private val syncLock = Mutex()
    private val jsonMediaType = "application/json; charset=utf-8".toMediaTypeOrNull()!!
    private val client = dependencies.client

    /**
     * True only when a cycle has finished and at least one node gave an average in 1..2999, either
     * from fresh pings or from stored values.
     */
    val hasPreparedMeasurements: Boolean
        get() = measurements.value.let { it.complete && it.hasUsableResults }

    /**
     * Hands measuring and uploading to `prepareRttForRoute`. The sync check is skipped when
     * `force` is set, and the upload runs `syncRTTInfo` on the IO dispatcher, restricted to `uid`.
     */
    suspend fun prepareForRoutes(
        uid: Int,
        force: Boolean = false,
        onProgress: (RoutePreparationProgress) -> Unit,
    ) {
        // If the last finished result had nothing usable, this clears the cycle counter and
        // progress. The monitor loop then measures again instead of stopping at the cycle cap.
        if (measurements.value.complete && !measurements.value.hasUsableResults) {
            completedRttCycles.set(0)
            measurements.update { it.copy(checked = 0, complete = false) }
        }
        prepareRttForRoute(
            measurements = measurements,
            isSynced = { !force && syncedUid.get() == uid },
            upload = { withContext(Dispatchers.IO) { syncRTTInfo(uid, force) } },
            onProgress = onProgress,
        )
    }

    /**
     * Initialize RTT check singleton and start background monitoring
     */
    fun init() {
        // `getAndSet` makes repeat calls return early, so the thread is never started twice. A
        // second start would throw `IllegalThreadStateException`.
        if (isMonitorRunning.getAndSet(true)) {
            return
        }

        monitorThread.apply {
            // As a daemon, the thread does not keep the JVM alive.
            isDaemon = true
            start()
        }

    }

    /**
     * Main monitoring loop that performs RTT checks
     */
    private fun pingMonitorLoop() {
        // Re-read only while empty, every 3 s. Once it is non-empty the loop keeps this list,
        // while testing and upload re-read `dependencies.nodes()`.
        var staticnodes = dependencies.nodes()
        var hasRecoveredExistingSession = false

        while (isMonitorRunning.get()) {
            if (staticnodes.isEmpty()) {
                try {
                    dependencies.sleep(3000L)
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                    // Breaking out leaves `isMonitorRunning` true, so a later `init` will not
                    // start a new loop.
                    break
                }
                staticnodes = dependencies.nodes()
                continue
            }

            // No RTT checks while the VPN is running.
            if (dependencies.vpnRunning()) {
                try {
                    dependencies.sleep(SERVICE_RUNNING_WAIT_SECONDS * 1000)
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                    break
                }
                continue
            }

            // Runs once, on the first pass when the VPN is off. It counts nodes with a stored
            // finite average in (0, 3000). With 5 nodes and 2 healthy, it publishes checked=2,
            // total=5 and complete=true. The stored results can then be uploaded before any new
            // ping. With none healthy, complete stays false and the first cycle starts fresh.
            if (!hasRecoveredExistingSession) {
                val healthyCount = staticnodes.count { sid ->
                    val avg = dependencies.average(sid.sid).toFloat()
                    !avg.isInfinite() && !avg.isNaN() && avg > 0f && avg < 3000f
                }
                measurements.value = RttMeasurement(
                    checked = healthyCount,
                    total = staticnodes.size,
                    complete = healthyCount > 0,
                    hasUsableResults = healthyCount > 0,
                )
                hasRecoveredExistingSession = true
            }

            if (dependencies.screenOff()) {
                try {
                    dependencies.sleep(SCREEN_OFF_WAIT_SECONDS * 1000)
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                    break
                }
                continue
            }

            // This forced upload runs before testing and uses recovered or earlier results.
            // `runBlocking` holds the monitor thread until it ends, and the flag clears only on
            // success, so a failure is retried on the next pass.
            if (isRttSyncForced.get() && measurements.value.complete) {
                if (runBlocking { syncRTTInfo() }) isRttSyncForced.set(false)
            }

            // Returns true only for a fully completed cycle. Once the cycle cap is reached it
            // returns false without pinging.
            val hasTestedPings = testPingToStaticnodes()

            // Uploads when a sync is still forced, or when a fresh full cycle finished with fewer
            // than `MAX_SERVER_SYNC_COUNT` uploads so far. Short-circuiting means `runBlocking`
            // runs only when the earlier conditions hold.
            if (measurements.value.complete &&
                (isRttSyncForced.get() || (hasTestedPings && serverSyncCompletedCount.get() < MAX_SERVER_SYNC_COUNT)) &&
                runBlocking { syncRTTInfo() }
            ) {
                isRttSyncForced.set(false)
            }

            try {
                dependencies.sleep(RTT_CHECK_INTERVAL_SECONDS * 1000)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                break
            }
        }
    }

    /**
     * Force RTT synchronization on next check
     */
    fun forceRttSync() {
        // Read at the next loop pass. The monitor's uploads use `force=true`, so a matching
        // `syncedUid` does not skip them.
        isRttSyncForced.set(true)
    }

    /**
     * Reset RTT state
     */
    fun resetRtt() {
        // Clear generation-scoped sync state.
        measurementGeneration.incrementAndGet()
        // The generation is bumped first, so results landing during the reset already count as
        // outdated.
        dependencies.reset()
        syncedUid.set(0)
        completedRttCycles.set(0)
        serverSyncCompletedCount.set(0)
        // Only the previous total survives; every other field takes the `RttMeasurement` defaults.
        measurements.update { RttMeasurement(total = it.total) }
        isRttSyncForced.set(true)
        // If no cycle is running, the flag waits. The next cycle then consumes it at its first
        // node and submits nothing, so that cycle does not complete.
        isRttTestBreakNeeded.set(true)

    }

    /**
     * Uploads the latest completed RTT generation to the authenticated user's server record.
     *
     * The upload is bound to one user session and one measurement generation.
     */
    internal suspend fun syncRTTInfo(
        expectedUid: Int? = null,
        force: Boolean = true,
    ): Boolean = syncLock.withLock {
        logger.i("rtt_check", "Syncing RTT information to the acmetunnel server.")

        try {
            // No sign-in, no user or an empty jwt returns false without any network call.
            val signIn = dependencies.loadSignIn() ?: return@withLock false
            val user = signIn.user
            if (user == null || user.jwt.isEmpty()) return@withLock false

            val uploadUid = user.uid
            // Stops an upload for one user from being performed for another user who signed in
            // meanwhile.
            if (expectedUid != null && uploadUid != expectedUid) return@withLock false
            // A non-forced request for an already uploaded uid succeeds without sending anything.
            if (!force && syncedUid.get() == uploadUid) return@withLock true
            if (!measurements.value.hasUsableResults) return@withLock false

            val jwt = user.jwt
            val generation = measurementGeneration.get()
            // Every entry carries the same cycle count. Entries with sid ≤ 0, a non-finite average
            // or deviation, or an average ≤ 0 are dropped. Unlike the recovery check, averages of
            // 3000 or more are kept.
            val rttInfo = dependencies.nodes().map { node ->
                SerializableRttInfo(
                    node.sid,
                    completedRttCycles.get().coerceAtLeast(1),
                    dependencies.average(node.sid).toFloat(),
                    dependencies.deviation(node.sid).toFloat()
                )
            }.filter { rtt ->
                rtt.sid > 0 &&
                    !rtt.rttAvg.isInfinite() && !rtt.rttAvg.isNaN() &&
                    !rtt.rttStd.isInfinite() && !rtt.rttStd.isNaN() &&
                    rtt.rttAvg > 0f
            }
            // With nothing left to send, the call fails instead of posting an empty array.
            if (rttInfo.isEmpty()) return@withLock false
            val rttJson = Json.encodeToString(rttInfo)

            try {
                val requestBody = rttJson.toRequestBody(jsonMediaType)
                val url = appConfig.u("https://api-misc.acmetunnel.example/api/user/rtt_update")

                // The jwt goes into `Authorization` exactly as stored, with no scheme prefix
                // added.
                val request = Request.Builder()
                    .url(url)
                    .addHeader("Authorization", jwt)
                    .post(requestBody)
                    .build()

                val response = client.newCall(request).awaitText(65536L)
                // Both an HTTP success code and `rttUploadAccepted` on the body are required.
                // Otherwise the thrown `IOException` is caught below and the call returns false.
                if (!response.isSuccessful || !rttUploadAccepted(response.text)) {
                    throw IOException("MUDEXP_00143: RTT upload was not accepted (${response.code})")
                }
                // If a reset or a user switch happened during the request, the call returns false
                // and does not record the sync, even though the server got the data.
                val isStillCurrentUser = measurementGeneration.get() == generation &&
                    dependencies.loadSignIn()?.user?.uid == uploadUid
                if (!isStillCurrentUser) return@withLock false

                logger.i("rtt_check", "Successfully synced RTT information.")
                syncedUid.set(uploadUid)
                serverSyncCompletedCount.incrementAndGet()
                true
            } catch (e: Exception) {
                // Cancellation is rethrown so coroutine cancellation propagates; every other error
                // is logged and turns into false.
                if (e is CancellationException) throw e
                logger.e("rtt_check", "MUDEXP_00144: Failed to sync the user RTT information: ${e.message}", e)
                false
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            logger.e("rtt_check", "MUDEXP_00145: Failed to prepare RTT sync data: ${e.message}", e)
            false
        }
    }

    /**
     * Test RTT to all static nodes
     * @return true if a full RTT cycle over all nodes was completed
     */
    @Throws(InterruptedException::class)
    internal fun testPingToStaticnodes(): Boolean {
        // With the default of 2, cycles 1 to 3 run. After that this returns false until `resetRtt`
        // or `prepareForRoutes` clears the counter.
        if (completedRttCycles.get() >= MAX_RTT_TEST_CYCLES + 1) {
            return false
        }

        logger.i("rtt_check", "Perform the RTT check.")

        val nodes = dependencies.nodes()
        val currentGeneration = measurementGeneration.get()
        var allNodesCompleted = false

        try {
            // Sized to every node; slots for nodes never submitted are counted down after the
            // loop.
            val completionLatch = CountDownLatch(nodes.size)

            // Initialize progress for a new cycle.
            if (!measurements.value.complete) {
                // A new cycle starts only if the previous one is not complete. Otherwise progress
                // stays complete and workers leave it unchanged, as the check in the update shows.
                measurements.update { RttMeasurement(total = nodes.size) }
            }

            // Submit ping tasks using thread pool to limit concurrent operations
            var submittedTasks = 0
            for (staticnode in nodes) {
                // Check break conditions
                if (dependencies.vpnRunning()) break
                if (isRttTestBreakNeeded.get()) {
                    isRttTestBreakNeeded.set(false)
                    break
                }
                if (dependencies.screenOff()) break

                // Wait if worker pool is at capacity
                while (activeWorkers.get() >= MAX_CONCURRENT_PINGS) {
                    // This is a polling throttle with 100 ms steps. An interrupt only ends the
                    // wait, and submission then continues.
                    try {
                        dependencies.sleep(100)
                    } catch (e: InterruptedException) {
                        Thread.currentThread().interrupt()
                        break
                    }
                }

                // Submit ping task to executor pool
                activeWorkers.incrementAndGet()
                // The counter goes up before `execute`, so the throttle sees the task at once.
                submittedTasks += 1
                pingExecutor.execute {
                    try {
                        // Only averages in 1..2999 after `toInt` mark the result as usable.
                        val average = dependencies.measure(RTT_PROTOCOL, staticnode.sid, staticnode.ip).toInt()

                        completedPingTestsCount.incrementAndGet()
                        measurements.update { progress ->
                            // Ignore results that belong to an outdated measurement generation.
                            if (progress.complete || measurementGeneration.get() != currentGeneration) {
                                progress
                            } else {
                                // `checked` is capped at `total`, so late tasks cannot push
                                // progress past 100%.
                                progress.copy(
                                    checked = (progress.checked + 1).coerceAtMost(progress.total),
                                    hasUsableResults = progress.hasUsableResults || average in 1..2999,
                                )
                            }
                        }

                    } catch (e: Exception) {
                        // The rethrown exception leaves the executor task, but the `finally` block
                        // still runs.
                        if (e is kotlinx.coroutines.CancellationException) {
                            throw e
                        }
                        logger.w("rtt_check", "MUDEXP_00146: Ping check exception for SID ${staticnode.sid}: ${e.message}")
                    } finally {
                        // Releasing the worker slot and the latch even on failure keeps the
                        // throttle and the `await` from stalling.
                        activeWorkers.decrementAndGet()
                        completionLatch.countDown()
                    }
                }
            }

            // With 5 nodes and a break after 2 submissions, this counts down 3 times, so `await`
            // waits only for the 2 running pings.
            repeat(nodes.size - submittedTasks) { completionLatch.countDown() }

            // Block calling thread until every submitted ping has reported or the timeout passes.
            val completedBeforeTimeout = completionLatch.await(5, TimeUnit.SECONDS)
            // A full cycle needs all three: no timeout, every node submitted, and an unchanged
            // generation. Tasks still running after a timeout may update progress later.
            allNodesCompleted = completedBeforeTimeout &&
                submittedTasks == nodes.size &&
                measurementGeneration.get() == currentGeneration
            if (allNodesCompleted) {
                completedRttCycles.incrementAndGet()
                measurements.update {
                    it.copy(
                        checked = nodes.size,
                        total = nodes.size,
                        complete = true,
                    )
                }
            }

            logger.i("rtt_check", "Completed RTT check cycle ${completedRttCycles.get()}/${MAX_RTT_TEST_CYCLES + 1}")

            // Save updated RTT data
            dependencies.save()

        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) {
                throw e
            }
            logger.e("rtt_check", "MUDEXP_00147: Ping check batch exception: ${e.message}", e)
        }

        return allNodesCompleted
    }

    /**
     * Get protocol name for logging
     */
    private fun getProtocolName(protocol: Int): String {
        // The codes follow the `updateSettings` documentation; any other value gives "Unknown".
        return when (protocol) {
            0 -> "TCP"
            1 -> "UDP"
            2 -> "ICMP"
            else -> "Unknown"
        }
    }
}
