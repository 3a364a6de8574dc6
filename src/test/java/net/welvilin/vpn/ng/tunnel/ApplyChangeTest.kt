package net.welvilin.vpn.ng.tunnel

import host.ShadowVpnBuilder
import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.Screen
import org.junit.Test

/** Switching the saved connection while connected stops, saves and reconnects on the new one. */
class ApplyChangeTest : AppTest() {
    @Test
    fun switchingWhileConnectedReconnects() {
        Tunnel.start()
        Tunnel.add("Seoul", "Seoul 1")
        switchTo(0)                                     // back to Tokyo, not connected: no confirmation
        Tunnel.shows("JP Tokyo (Tokyo 1)")
        Tunnel.connect()

        switchTo(0)
        Tunnel.tap("Switch", -1)                        // the confirmation
        Tunnel.until("Seoul connected") { ShadowVpnBuilder.established == 2 && Screen.find("KR Seoul (Seoul 1)") != null && Screen.find("Connected") != null }
    }

    companion object {
        /** Saved connections: the [index]th "Switch" of the list, then back to the dashboard (a confirmation, if any, stays open). */
        fun switchTo(index: Int) {
            Tunnel.tap("Connection details")
            Tunnel.tap("Saved settings")
            Tunnel.tap("Switch", index)
            Screen.idle(500)
        }
    }
}
