package net.welvilin.vpn.ng.tunnel

import host.Processes
import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.Screen
import net.welvilin.vpn.ng.dashboard.Dash
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

/**
 * A free connection set up in the wizard fails while its server has no profile, then connects through
 * the OpenVPN engine in its own process, carries traffic, and ends with the engine's process and the service.
 */
@Config(qualifiers = "w400dp-h1400dp")
class FreeVpnTest : AppTest() {
    @Test
    fun freeServerConnectsCarriesTrafficAndDisconnects() {
        Tunnel.animationsOff()
        Dash.start()
        Tunnel.consentGiven()
        for (step in listOf("Set up connection", "All apps", "Free VPN")) Dash.tap(step)
        Screen.waitFor("Japan ·")
        Dash.tapTag("free-vpn-node-501")
        Screen.waitFor("Free VPN · JP Tokyo (Free 1)")
        // With the free server's node down the server has no profile for it.
        Tunnel.outage("127.0.0.3", down = true)
        try {
            Dash.tap("Connect")
            Tunnel.shows("The free server's profile is invalid.")
        } finally {
            Tunnel.outage("127.0.0.3", down = false)
        }
        Tunnel.tap("Retry")
        Tunnel.shows("Connected")
        assertEquals(listOf("net.welvilin.vpn.ng:openvpn"), Processes.running())
        assertEquals(0, Tunnel.ping())
        Tunnel.until("traffic counted") { Screen.find("↓ 0 B") == null }
        Tunnel.tap("Disconnect")
        Tunnel.shows("Disconnected")
        Tunnel.until("the service and the engine's process ended") { Tunnel.service == null && Processes.running().isEmpty() }
    }
}
