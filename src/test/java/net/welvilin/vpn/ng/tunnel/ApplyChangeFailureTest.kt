/*
 * Connects on Tokyo, takes Seoul 1's node down, confirms a switch to Seoul 1, and expects the
 * previous connection restored: Tokyo connected again and shown as current.
 */
package net.welvilin.vpn.ng.tunnel

import host.ShadowVpnBuilder
import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.MainApplication
import net.welvilin.vpn.ng.Screen
import org.junit.Assert.assertEquals
import org.junit.Test

/** A switch while connected whose new connection fails brings the old connection back. */
class ApplyChangeFailureTest : AppTest() {
    @Test
    fun failedSwitchRestoresTheOldConnection() {
        Tunnel.start()
        Tunnel.add("Seoul", "Seoul 1")
        ApplyChangeTest.switchTo(0)
        Tunnel.shows("JP Tokyo (Tokyo 1)")
        Tunnel.connect()
        // Seoul 1 answers nothing: the new connection cannot reach its server.
        Tunnel.outage("127.0.0.4", down = true)
        try {
            ApplyChangeTest.switchTo(0)
            Tunnel.until("the confirmation") { Screen.find("Switch connection?") != null }
            // An index of -1 taps the last "Switch" node, the confirmation's button rather than
            // the list's.
            Tunnel.tap("Switch", -1)
            Tunnel.shows("Previous connection restored.", 90)
        } finally {
            // In finally, so the node comes back even when the steps above fail.
            Tunnel.outage("127.0.0.4", down = false)
        }
        Tunnel.until("Tokyo reconnected") {
            (Tunnel.app() as MainApplication).tunnelConnection.status.value.phase == TunnelPhase.CONNECTED
        }
        assertEquals(2, ShadowVpnBuilder.established)
        Tunnel.shows("JP Tokyo (Tokyo 1)")
    }
}
