package net.welvilin.vpn.ng.tunnel

import host.ShadowVpnBuilder
import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.MainApplication
import net.welvilin.vpn.ng.serializable.SerializableSnapshot
import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig
import net.welvilin.vpn.ng.serializable.SerializableStaticNodeInfo
import org.junit.Assert.assertEquals
import org.junit.Test

/** A switch while connected whose new connection fails brings the old connection back. */
class ApplyChangeFailureTest : AppTest() {
    @Test
    fun failedSwitchRestoresTheOldConnection() {
        // A node the server does not list, without its private address: the tunnel target cannot be set.
        val broken = SerializableSnapshotConfig(id = "broken", name = "Broken",
            selectedPrimaryServer = SerializableStaticNodeInfo("KR Seoul (Seoul 9)", 99, ip = "127.0.0.4"))
        Tunnel.start(Tunnel.TOKYO, broken)
        Tunnel.connect()
        ApplyChangeTest.switchTo(0)
        Tunnel.shows("Previous connection restored.")
        Tunnel.until("Tokyo reconnected") {
            (Tunnel.app() as MainApplication).tunnelConnection.status.value.phase == TunnelPhase.CONNECTED
        }
        assertEquals(2, ShadowVpnBuilder.established)
        assertEquals("tokyo", SerializableSnapshot.loadFromFile(Tunnel.app()).activeSnapshotId)
    }
}
