package net.welvilin.vpn.ng.tunnel

import net.welvilin.vpn.ng.AppTest
import org.junit.Test

class DisconnectTest : AppTest() {
    @Test
    fun disconnectsFromTheDashboard() {
        Tunnel.start()
        Tunnel.connect()
        Tunnel.tap("Disconnect")
        Tunnel.shows("Disconnected")
        Tunnel.until("the service stopped") { Tunnel.service == null }
        // The interface closed cleanly: no close error in the app's log.
        check(Tunnel.logLines("MUDEXP_00078") == 0)
    }
}
