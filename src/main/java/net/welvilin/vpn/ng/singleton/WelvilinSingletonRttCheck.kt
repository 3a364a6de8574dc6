/*
 * Runs one daemon thread that repeatedly measures round-trip times to the static nodes through
 * native calls and posts the results to the server. init starts pingMonitorLoop, which waits for
 * nodes and then goes in rounds. Each round is skipped while the service runs or the screen is
 * off; otherwise it runs a ping batch with testPingToStaticnodes on a thread pool and then may
 * call syncRTTInfo. Atomic counters limit batches to MAX_RTT_TEST_CYCLES + 1 and syncs to
 * MAX_SERVER_SYNC_COUNT successes. forceRttSync and resetRtt set flags from other threads that the
 * loop reads.
 */
package net.welvilin.vpn.ng.singleton

import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

import net.welvilin.vpn.ng.JniWrapper
import net.welvilin.vpn.ng.MainApplication
import net.welvilin.vpn.ng.serializable.SerializableRttInfo
import net.welvilin.vpn.ng.serializable.SerializableSignIn

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class WelvilinSingletonRttCheck {
    private val jni = JniWrapper.getInstance()
    private val logger = WelvilinSingletonLogger.getInstance()
    private val appConfig = WelvilinSingletonAppConfig.getInstance()
    private val staticNodes = WelvilinSingletonStaticNodes.getInstance()
    /**
     * The pool's size is read once, when the instance is built. The throttle loop in
     * testPingToStaticnodes reads the current MAX_CONCURRENT_PINGS each time.
     */
    private val pingExecutor = Executors.newFixedThreadPool(MAX_CONCURRENT_PINGS)
    /**
     * A Thread can be started only once, which is why init guards the start with isMonitorRunning.
     */
    private val monitorThread = Thread { pingMonitorLoop() }

    /**
     * Starts true, so the first successful batch syncs whatever the sync count is.
     */
    private val isRttSyncForced = AtomicBoolean(true)
    private val serverSyncCompletedCount = AtomicInteger(0)
    private val completedPingTestsCount = AtomicInteger(0)
    private val completedRttCycles = AtomicInteger(0)
    /**
     * Set by resetRtt and cleared by the batch loop when it stops early.
     */
    private val isRttTestBreakNeeded = AtomicBoolean(false)
    private val isMonitorRunning = AtomicBoolean(false)

    /**
     * Counts ping tasks that have been submitted but not finished, and is used to throttle
     * submission.
     */
    private val activeWorkers = AtomicInteger(0)

    /**
     * The literal is a valid media type, so the parse does not return null here.
     */
    private val jsonMediaType = "application/json; charset=utf-8".toMediaTypeOrNull()!!
    private val client = OkHttpClient()

    companion object {
        private var instance: WelvilinSingletonRttCheck? = null

        private const val DEFAULT_MAX_RTT_TEST_CYCLES = 2
        private const val DEFAULT_MAX_SERVER_SYNC_COUNT = 3
        private const val DEFAULT_MAX_CONCURRENT_PINGS = 3
        private const val DEFAULT_RTT_CHECK_INTERVAL_SECONDS = 3L
        private const val DEFAULT_SCREEN_OFF_WAIT_SECONDS = 5L
        private const val DEFAULT_SERVICE_RUNNING_WAIT_SECONDS = 3L
        // This value is passed as the first argument to rttCalc; getProtocolName maps 0, 1 and 2
        // to names.
        private const val DEFAULT_RTT_PROTOCOL = 0 // TCP

        // Configuration values
        @Volatile private var MAX_RTT_TEST_CYCLES = DEFAULT_MAX_RTT_TEST_CYCLES
        // All the settings are volatile, so values set by updateSettings on another thread are
        // seen by the monitor thread and the pool threads.
        @Volatile private var MAX_SERVER_SYNC_COUNT = DEFAULT_MAX_SERVER_SYNC_COUNT
        @Volatile private var MAX_CONCURRENT_PINGS = DEFAULT_MAX_CONCURRENT_PINGS
        @Volatile private var RTT_CHECK_INTERVAL_SECONDS = DEFAULT_RTT_CHECK_INTERVAL_SECONDS
        @Volatile private var SCREEN_OFF_WAIT_SECONDS = DEFAULT_SCREEN_OFF_WAIT_SECONDS
        @Volatile private var SERVICE_RUNNING_WAIT_SECONDS = DEFAULT_SERVICE_RUNNING_WAIT_SECONDS
        @Volatile private var RTT_PROTOCOL = DEFAULT_RTT_PROTOCOL

        @Synchronized
        fun getInstanceSync(): WelvilinSingletonRttCheck {
            if (instance == null) {
                instance = WelvilinSingletonRttCheck()
            }
            return instance!!
        }

        // Values are stored without checks and take effect the next time the loops read them.
        fun updateSettings(
            maxRttTestCycles: Int,
            maxServerSyncCount: Int,
            maxConcurrentPings: Int,
            rttCheckIntervalSeconds: Long,
            screenOffWaitSeconds: Long,
            serviceRunningWaitSeconds: Long,
            rttProtocol: Int
        ) {
            MAX_RTT_TEST_CYCLES = maxRttTestCycles
            MAX_SERVER_SYNC_COUNT = maxServerSyncCount
            MAX_CONCURRENT_PINGS = maxConcurrentPings
            RTT_CHECK_INTERVAL_SECONDS = rttCheckIntervalSeconds
            SCREEN_OFF_WAIT_SECONDS = screenOffWaitSeconds
            SERVICE_RUNNING_WAIT_SECONDS = serviceRunningWaitSeconds
            RTT_PROTOCOL = rttProtocol
        }
    }

    fun init() {
        // getAndSet lets only the first call start the thread; later calls return at once.
        if (isMonitorRunning.getAndSet(true)) {
            return
        }

        monitorThread.isDaemon = true
        monitorThread.start()
    }

    private fun pingMonitorLoop() {
        // Assumes the application context is a MainApplication; otherwise the cast throws on the
        // monitor thread.
        val mainApplication = WelvilinSingletonApplicationContext.getContext() as MainApplication

        var initialStaticNodes = staticNodes.getStaticNodes()
        // Polls every 3 seconds until at least one static node exists.
        while (isMonitorRunning.get() && initialStaticNodes.isEmpty()) {
            try {
                Thread.sleep(3000)
                initialStaticNodes = staticNodes.getStaticNodes()
            } catch (e: InterruptedException) {
                // Restores the interrupt flag and ends the thread.
                Thread.currentThread().interrupt()
                return
            }
        }

        while (isMonitorRunning.get()) {
            try {
                // No pings are run while the service is running; the loop just waits and checks
                // again.
                if (mainApplication.isWelvilinServiceRunning()) {
                    Thread.sleep(SERVICE_RUNNING_WAIT_SECONDS * 1000)
                    continue
                }

                if (mainApplication.isWelvilinScreenOff()) {
                    Thread.sleep(SCREEN_OFF_WAIT_SECONDS * 1000)
                    continue
                }

                val pingSuccess = testPingToStaticnodes()

                // With the defaults, once the forced flag is cleared, syncs continue until three
                // have succeeded. After the cycle limit is reached, testPingToStaticnodes returns
                // false, so no sync happens even when forced.
                if (pingSuccess && (isRttSyncForced.get() || serverSyncCompletedCount.get() < MAX_SERVER_SYNC_COUNT)) {
                    if (syncRTTInfo()) {
                        isRttSyncForced.set(false)
                    }
                }

                Thread.sleep(RTT_CHECK_INTERVAL_SECONDS * 1000)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                break
            }
        }
    }

    fun forceRttSync() {
        isRttSyncForced.set(true)
    }

    /**
     * Also sets the break flag, so a batch in progress stops before submitting its next node and
     * is not counted.
     */
    fun resetRtt() {
        jni.rttReset()
        isRttTestBreakNeeded.set(true)
    }

    /**
     * Returns true only on an HTTP success. With no sign-in or an empty token it returns false
     * without sending anything, so the forced flag stays set and the sync is tried again next
     * round.
     */
    private fun syncRTTInfo(): Boolean {
        logger.i("rtt_check", "Syncing RTT information to the tunnelfox server.")

        try {
            val signInProfile = SerializableSignIn.loadFromFile()
            if (signInProfile?.user == null || signInProfile.user.jwt.isEmpty()) {
                return false
            }

            val accessToken = signInProfile.user.jwt
            val nodeList = staticNodes.getStaticNodes()
            // Every entry carries the same cnt: the number of batches completed so far.
            val rttInfos = nodeList.map { node ->
                SerializableRttInfo(
                    sid = node.sid,
                    cnt = completedRttCycles.get(),
                    avg = jni.rttGetAvg(node.sid),
                    stddev = jni.rttGetStddev(node.sid)
                )
            }

            try {
                val requestBody = Json.encodeToString(ListSerializer(SerializableRttInfo.serializer()), rttInfos)
                    .toRequestBody(jsonMediaType)

                // The token is sent as the raw Authorization header value, with no scheme prefix.
                val request = Request.Builder()
                    .url(appConfig.u("https://api-misc.tunnelfox.example/api/user/rtt_update"))
                    .addHeader("Authorization", accessToken)
                    .post(requestBody)
                    .build()

                val response = client.newCall(request).execute()
                if (response.isSuccessful) {
                    logger.i("rtt_check", "Successfully synced RTT information.")
                    serverSyncCompletedCount.incrementAndGet()
                    response.body?.close()
                    return true
                } else {
                    response.close()
                    // This exception is caught just below and logged, so the method returns false.
                    throw IOException("MUDEXP_00143: Unsuccessful response: ${response.code}")
                }
            } catch (e: Exception) {
                logger.e("rtt_check", "MUDEXP_00144: Failed to sync the user RTT information: ${e.message}", e)
            }

        } catch (e: Exception) {
            logger.e("rtt_check", "MUDEXP_00145: Failed to prepare RTT sync data: ${e.message}", e)
        }
        return false
    }

    private fun testPingToStaticnodes(): Boolean {
        // With MAX_RTT_TEST_CYCLES = 2, batches run while the count is 0, 1 or 2. That makes three
        // batches; at 3 every call returns false.
        if (completedRttCycles.get() >= MAX_RTT_TEST_CYCLES + 1) {
            return false
        }

        logger.i("rtt_check", "Perform the RTT check.")

        val mainApplication = WelvilinSingletonApplicationContext.getContext() as MainApplication
        val pingNodes = staticNodes.getStaticNodes()

        try {
            // The latch counts one per node. Skipped nodes never count down, so the await below
            // waits its full timeout. Its result is not checked, so after 5 seconds the batch goes
            // on even if some pings are still running.
            val latch = CountDownLatch(pingNodes.size)
            var batchIncomplete = false
            activeWorkers.set(0)

            for (node in pingNodes) {
                if (mainApplication.isWelvilinServiceRunning()) {
                    batchIncomplete = true
                    break
                }

                if (isRttTestBreakNeeded.get()) {
                    isRttTestBreakNeeded.set(false)
                    batchIncomplete = true
                    break
                }

                // While the screen is off, each remaining node is skipped after a wait, and the
                // batch is marked incomplete so it is not counted.
                if (mainApplication.isWelvilinScreenOff()) {
                    try {
                        Thread.sleep(SCREEN_OFF_WAIT_SECONDS * 1000)
                    } catch (e: InterruptedException) {
                        Thread.currentThread().interrupt()
                    }
                    batchIncomplete = true
                    continue
                }

                // Polls every 100 ms until a worker slot frees up.
                while (activeWorkers.get() >= MAX_CONCURRENT_PINGS) {
                    try {
                        Thread.sleep(100)
                    } catch (e: InterruptedException) {
                        Thread.currentThread().interrupt()
                        break
                    }
                }

                activeWorkers.incrementAndGet()

                // The finally block always frees the slot and counts down the latch, even when
                // rttCalc throws. The decrement never goes below zero.
                pingExecutor.execute {
                    try {
                        jni.rttCalc(RTT_PROTOCOL, node.sid, node.ip)
                        completedPingTestsCount.incrementAndGet()
                    } catch (e: Exception) {
                        logger.w("rtt_check", "MUDEXP_00146: Ping check exception for SID ${node.sid}: ${e.message}")
                    } finally {
                        activeWorkers.updateAndGet { if (it > 0) it - 1 else 0 }
                        latch.countDown()
                    }
                }
            }

            latch.await(5, TimeUnit.SECONDS)
            if (batchIncomplete) {
                return false
            }
        } catch (e: Exception) {
            logger.e("rtt_check", "MUDEXP_00147: Ping check batch exception: ${e.message}", e)
            return false
        }

        // Once the batch has run, a failure while saving still counts as a completed check.
        return try {
            // The counter is increased before rttSave, so the cycle stays counted even if the save
            // throws.
            completedRttCycles.incrementAndGet()
            logger.i("rtt_check", "Completed RTT check cycle ${completedRttCycles.get()}/${MAX_RTT_TEST_CYCLES + 1}")

            jni.rttSave()

            true
        } catch (e: Exception) {
            logger.e("rtt_check", "MUDEXP_00147: Ping check batch exception: ${e.message}", e)
            true
        }
    }

    /**
     * Maps the protocol numbers used for RTT_PROTOCOL to names; any other number gives "Unknown".
     */
    private fun getProtocolName(protocol: Int): String {
        return when (protocol) {
            0 -> "TCP"
            1 -> "UDP"
            2 -> "ICMP"
            else -> "Unknown"
        }
    }
}
