/*
 * Measures how long the tunnel stays connected using the elapsedTime clock, and counts a finished
 * session only when that time reaches MIN_SESSION_MILLIS. Each change to the history is passed to
 * the save callback. Eligibility uses the wallTime clock: it needs enough time since first use,
 * enough sessions since the last request, and a cooldown since that request. reserveRequest checks
 * eligibility and records the request in one step.
 */
package net.welvilin.vpn.ng.review

import java.util.concurrent.TimeUnit
import net.welvilin.vpn.ng.tunnel.TunnelPhase
import net.welvilin.vpn.ng.tunnel.TunnelStatus

/** Counts tunnel sessions lasting at least [MIN_SESSION_MILLIS] and decides when a review may be requested. */
internal class ReviewUsage(
    initialHistory: ReviewHistory,
    private val save: (ReviewHistory) -> Unit,
    private val wallTime: () -> Long,
    private val elapsedTime: () -> Long,
) {
    var history = initialHistory
        private set

    private var connectedAt: Long? = null
    private var connectedMillis = 0L

    fun onTunnelStatus(status: TunnelStatus) {
        val now = elapsedTime()
        if (status.phase == TunnelPhase.CONNECTED) {
            if (connectedAt == null) connectedAt = now
        } else {
            // Connected time adds up across reconnects until a terminal phase arrives, and a
            // negative span counts as zero. For example, connecting at 1000 and leaving at 181000
            // adds 180000.
            connectedAt?.let { connectedMillis += (now - it).coerceAtLeast(0) }
            connectedAt = null
        }

        // Only DISCONNECTED or FAILED ends a session. Any other phase that is not CONNECTED just
        // stops the timer, so two 3-minute connections in one session count.
        if (status.phase == TunnelPhase.DISCONNECTED || status.phase == TunnelPhase.FAILED) {
            if (connectedMillis >= MIN_SESSION_MILLIS) {
                // The cap at MAX_SESSIONS keeps the increment from overflowing Int.
                history = history.copy(sessions = (history.sessions + 1).coerceAtMost(MAX_SESSIONS))
                save(history)
            }
            connectedMillis = 0
        }
    }

    fun isEligible(): Boolean {
        val now = wallTime()
        val lastRequestedAt = history.lastRequestedAt
        // For example, 5 sessions with sessionsAtLastRequest of 2 gives 3, which meets
        // MIN_SESSIONS.
        return now - history.firstUsedAt >= MIN_AGE_MILLIS &&
            history.sessions - history.sessionsAtLastRequest >= MIN_SESSIONS &&
            (lastRequestedAt == null || now - lastRequestedAt >= COOLDOWN_MILLIS)
    }

    /** Checks eligibility and, if eligible, records the request. */
    fun reserveRequest(): Boolean {
        if (!isEligible()) return false
        recordStoreVisit()
        return true
    }

    /** Records a store visit, restarting both the session count and the cooldown. */
    fun recordStoreVisit() {
        // Taking a snapshot of sessions here means later eligibility counts only the sessions
        // after this visit.
        history = history.copy(
            lastRequestedAt = wallTime(),
            sessionsAtLastRequest = history.sessions,
        )
        save(history)
    }

    companion object {
        const val MIN_SESSIONS = 3
        private const val MAX_SESSIONS = Int.MAX_VALUE - 1
        val MIN_SESSION_MILLIS = TimeUnit.MINUTES.toMillis(5)
        val MIN_AGE_MILLIS = TimeUnit.DAYS.toMillis(7)
        val COOLDOWN_MILLIS = TimeUnit.DAYS.toMillis(90)
    }
}
