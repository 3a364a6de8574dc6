package net.welvilin.vpn.ng.tunnel

import host.ProcessRestart
import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.Screen
import org.junit.Assert.assertNull
import org.junit.Test

/** The app's process dies with the tunnel up; at the next start the app says the connection was interrupted. */
class InterruptedTest : AppTest() {
    @Test
    fun showsTheNoticeAfterTheProcessDiedWithTheTunnelUp() {
        Tunnel.start()
        Tunnel.connect()
        ProcessRestart.restart(InterruptedNextStart::class)
    }
}

/** The user comes back to the app: the notice shows, and Reconnect connects again. */
class InterruptedNextStart : AppTest() {
    @Test
    fun showsTheNoticeAndReconnects() {
        // Device settings the stand-in does not carry over: animations off, VPN consent given.
        Tunnel.animationsOff()
        ProcessRestart.reopen()
        Tunnel.shows("The connection was interrupted.")
        Tunnel.consentGiven()
        Tunnel.tap("Reconnect")
        Tunnel.shows("Connected")
        assertNull(Screen.find("The connection was interrupted."))
    }
}
