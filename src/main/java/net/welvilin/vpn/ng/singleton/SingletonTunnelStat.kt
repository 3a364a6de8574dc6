/*
 * Keeps process-wide totals of received and sent tunnel bytes in one lazily created instance. Its
 * two atomic counters can be added to, read and zeroed from any thread without extra locking.
 */
package net.welvilin.vpn.ng.singleton

import java.util.concurrent.atomic.AtomicLong

class SingletonTunnelStat private constructor() {

    companion object {
        @Volatile
        private var instance: SingletonTunnelStat? = null

        fun getInstance(): SingletonTunnelStat {
            // The volatile read skips the lock once the instance exists. The second check inside
            // the lock stops two racing threads from each creating one.
            return instance ?: synchronized(this) {
                instance ?: SingletonTunnelStat().also { instance = it }
            }
        }
    }

    private var statusData = WelvilinTunnelStatusData()

    fun increaseRxBytes(bytes: Long) {
        statusData.statRxBytes.addAndGet(bytes)
    }

    fun increaseTxBytes(bytes: Long) {
        statusData.statTxBytes.addAndGet(bytes)
    }

    fun getRxBytes(): Long = statusData.statRxBytes.get()

    fun getTxBytes(): Long = statusData.statTxBytes.get()

    fun reset() {
        statusData.statRxBytes.set(0)
        statusData.statTxBytes.set(0)
    }

    data class WelvilinTunnelStatusData(
        var statRxBytes: AtomicLong = AtomicLong(0),
        var statTxBytes: AtomicLong = AtomicLong(0)
    )
}
