package net.welvilin.vpn.ng.shell

import android.content.Context
import java.time.Duration
import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.Screen
import net.welvilin.vpn.ng.SignedIn
import net.welvilin.vpn.ng.tunnel.Tunnel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

/**
 * VPN sessions of five minutes or more count towards a review request, made when the user comes
 * back to the app after a week of use and three sessions, then not again before 90 days.
 * Robolectric's clock is the device's; it reaches the review code's wall-clock reads only in the
 * packages it instruments, hence the review package here.
 */
@Config(instrumentedPackages = ["net.welvilin.vpn.ng.review"])
class InAppReviewTest : AppTest() {
    private val context get() = Tunnel.app()
    private val review get() = context.getSharedPreferences("in_app_review", Context.MODE_PRIVATE)
    private fun asked() = review.getLong("last_requested_at", -1)

    private fun installedBy(installer: String?) =
        shadowOf(context.packageManager).setInstallSourceInfo(context.packageName, installer, installer)

    /** Connects, lets [minutes] pass on the host's clock, disconnects. */
    private fun session(minutes: Long) {
        Tunnel.tap("Connect")
        Tunnel.shows("Connected")
        ShadowSystemClock.advanceBy(Duration.ofMinutes(minutes))
        Tunnel.tap("Disconnect")
        Tunnel.shows("Disconnected")
        Tunnel.until("the service stopped") { Tunnel.service == null }
    }

    /**
     * The user leaves the app and comes back [days] later; the host focuses its window. The review
     * opportunity comes 2 s on (a coroutine delay, which runs on real time).
     */
    private fun comeBack(days: Long) {
        SignedIn.activity.pause().stop()
        ShadowSystemClock.advanceBy(Duration.ofDays(days))
        SignedIn.activity.restart().resume().windowFocusChanged(true)
        Screen.idle(2500)
    }

    @Test
    fun asksAfterAWeekAndThreeSessionsThenWaitsTheCooldown() {
        installedBy("com.android.vending")
        Tunnel.start()
        Tunnel.consentGiven()
        session(4)
        assertEquals(0, review.getInt("sessions", 0))
        repeat(3) { session(5) }
        assertEquals(3, review.getInt("sessions", 0))
        comeBack(0)
        assertFalse(review.contains("last_requested_at"))
        // A week on: not from a sideloaded install, then from the Play Store install.
        installedBy(null)
        comeBack(7)
        assertFalse(review.contains("last_requested_at"))
        installedBy("com.android.vending")
        comeBack(0)
        val first = asked()
        assertEquals(3, review.getInt("sessions_at_last_request", 0))
        // Three more sessions, but within the 90-day cooldown; after it, a second request.
        repeat(3) { session(5) }
        comeBack(1)
        assertEquals(first, asked())
        comeBack(90)
        assertEquals(6, review.getInt("sessions_at_last_request", 0))
    }
}
