/*
 * Maps two polled counters to a recovery step: a heartbeat of 1 gives RETRY first, then a credits
 * value of 1 gives ACCOUNT only when the exit location requires credits, else null.
 */
package net.welvilin.vpn.ng.tunnel

import net.welvilin.vpn.ng.serializable.SerializableSnapshotNodeMode
import net.welvilin.vpn.ng.serializable.requiresCreditsFor

class TunnelMasterCheck(
    nodeMode: SerializableSnapshotNodeMode,
    exitServerLocation: String,
    private val heartbeat: () -> Int,
    private val credits: () -> Int,
) {
    private val requiresCredits = nodeMode.requiresCreditsFor(exitServerLocation)

    fun check(): TunnelRecovery? = when {
        heartbeat() == 1 -> TunnelRecovery.RETRY
        requiresCredits && credits() == 1 -> TunnelRecovery.ACCOUNT
        else -> null
    }
}
