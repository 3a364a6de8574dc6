package net.welvilin.vpn.ng.tunnel

import host.ShadowVpnBuilder
import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.serializable.FreeVpnServer
import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * The free-VPN path as far as this host goes: the service takes the free workflow, authenticates
 * against the server, then asks libwelvilin for the OpenVPN profile, which the stand-in has none of,
 * so the connection fails with the profile message before the ":openvpn" engine process is needed.
 */
class FreeVpnTest : AppTest() {
    @Test
    fun freeServerConnectsUpToTheProfile() {
        Tunnel.start(SerializableSnapshotConfig(id = "free", name = "Free",
            freeVpnServer = FreeVpnServer(501, "127.0.0.3", "JP Tokyo (Free 1)")))
        Tunnel.consentGiven()
        Tunnel.tap("Connect")
        Tunnel.shows("The free server's profile is invalid.")
        Tunnel.shows("Connection failed")
        assertEquals(1, Tunnel.logLines("auth: accepted"))
        assertEquals(0, ShadowVpnBuilder.established)
    }
}
