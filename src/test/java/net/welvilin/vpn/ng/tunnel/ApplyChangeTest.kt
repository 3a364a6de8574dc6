package net.welvilin.vpn.ng.tunnel

import host.ShadowVpnBuilder
import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.Screen
import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig
import net.welvilin.vpn.ng.serializable.SerializableStaticNodeInfo
import org.junit.Assert.assertEquals
import org.junit.Test

/** Switching the saved connection while connected stops, saves and reconnects on the new one. */
class ApplyChangeTest : AppTest() {
    @Test
    fun switchingWhileConnectedReconnects() {
        val seoulNode = SerializableStaticNodeInfo("KR Seoul (Seoul 1)", 17, ip = "127.0.0.4", privateIP = "10.100.0.4")
        val seoul = SerializableSnapshotConfig(id = "seoul", name = "Seoul", selectedPrimaryServer = seoulNode)
        Tunnel.start(Tunnel.TOKYO, seoul)
        Tunnel.connect()

        switchTo(0)
        Tunnel.until("Seoul connected") { ShadowVpnBuilder.established == 2 && Screen.find("KR Seoul (Seoul 1)") != null && Screen.find("Connected") != null }
        assertEquals("seoul", net.welvilin.vpn.ng.serializable.SerializableSnapshot.loadFromFile(Tunnel.app()).activeSnapshotId)
    }

    companion object {
        /** Saved connections: the [index]th "Switch" of the list, then "Switch" in the confirmation. */
        fun switchTo(index: Int) {
            Tunnel.tap("Connection details")
            Tunnel.tap("Saved settings")
            Tunnel.tap("Switch", index)
            Tunnel.until("the confirmation") { Screen.find("Switch connection?") != null }
            Tunnel.tap("Switch", -1)
        }
    }
}
