package net.welvilin.vpn.ng.shell

import java.util.concurrent.TimeUnit
import net.welvilin.vpn.ng.review.ReviewHistory
import net.welvilin.vpn.ng.review.ReviewUsage
import net.welvilin.vpn.ng.tunnel.TunnelPhase
import net.welvilin.vpn.ng.tunnel.TunnelStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Rules of InAppReview's counter: sessions from the tunnel status, eligibility and cooldown. */
class ReviewUsageTest {
    private var wall = TimeUnit.DAYS.toMillis(100)
    private var elapsed = 0L
    private val saved = mutableListOf<ReviewHistory>()
    private val usage = ReviewUsage(ReviewHistory(firstUsedAt = wall - TimeUnit.DAYS.toMillis(8)), { saved += it }, { wall }, { elapsed })

    private fun connectedFor(vararg minutes: Long, end: TunnelPhase = TunnelPhase.DISCONNECTED) {
        for (m in minutes) {
            usage.onTunnelStatus(TunnelStatus(TunnelPhase.CONNECTED))
            elapsed += TimeUnit.MINUTES.toMillis(m)
            usage.onTunnelStatus(TunnelStatus(TunnelPhase.CONNECTING))
        }
        usage.onTunnelStatus(TunnelStatus(end))
    }

    @Test
    fun countsLongSessionsAndHonoursTheCooldown() {
        connectedFor(4)
        assertEquals(0, usage.history.sessions)
        connectedFor(3, 3)
        connectedFor(5, end = TunnelPhase.FAILED)
        assertEquals(2, usage.history.sessions)
        assertFalse(usage.reserveRequest())
        connectedFor(6)
        assertTrue(usage.reserveRequest())
        assertEquals(3, saved.last().sessionsAtLastRequest)
        repeat(3) { connectedFor(10) }
        assertFalse(usage.isEligible())
        wall += TimeUnit.DAYS.toMillis(91)
        assertTrue(usage.isEligible())
    }
}
