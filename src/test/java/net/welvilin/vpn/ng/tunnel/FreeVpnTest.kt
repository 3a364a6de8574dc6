package net.welvilin.vpn.ng.tunnel

import host.Processes
import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.Screen
import net.welvilin.vpn.ng.dashboard.Dash
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

/**
 * A free connection set up in the wizard connects through the OpenVPN engine in its own process,
 * carries traffic, and ends with the engine's process and the service.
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
        Dash.tap("Connect")
        Tunnel.shows("Connected")
        assertEquals(listOf("net.welvilin.vpn.ng:openvpn"), Processes.running())
        assertEquals(0, Tunnel.ping())
        Tunnel.tap("Disconnect")
        Tunnel.shows("Disconnected")
        Tunnel.until("the service and the engine's process ended") { Tunnel.service == null && Processes.running().isEmpty() }
    }
}
