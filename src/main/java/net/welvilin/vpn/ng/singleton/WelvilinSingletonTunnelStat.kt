/*
 * Counts received and transmitted tunnel bytes in one process-wide instance. Both counters are
 * AtomicLongs, so increments from different threads are not lost. reset clears the two counters
 * one after the other, so a reader in between can see one cleared and the other not.
 */
package net.welvilin.vpn.ng.singleton

import java.util.concurrent.atomic.AtomicLong

class WelvilinSingletonTunnelStat private constructor() {
    private var statusData = WelvilinTunnelStatusData()

    fun increaseRxBytes(bytes: Long) {
        statusData.statRxBytes.addAndGet(bytes)
    }

    fun increaseTxBytes(bytes: Long) {
        statusData.statTxBytes.addAndGet(bytes)
    }

    fun getRxBytes(): Long {
        return statusData.statRxBytes.get()
    }

    fun getTxBytes(): Long {
        return statusData.statTxBytes.get()
    }

    fun reset() {
        statusData.statRxBytes.set(0)
        statusData.statTxBytes.set(0)
    }

    companion object {
        @Volatile
        private var instance: WelvilinSingletonTunnelStat? = null

        fun getInstance(): WelvilinSingletonTunnelStat {
            // The volatile field is read first without locking, then checked again inside
            // synchronized so that only one instance is ever created.
            return instance ?: synchronized(this) {
                instance ?: WelvilinSingletonTunnelStat().also { instance = it }
            }
        }
    }

    data class WelvilinTunnelStatusData(
        var statRxBytes: AtomicLong = AtomicLong(0),
        var statTxBytes: AtomicLong = AtomicLong(0),
    )
}
