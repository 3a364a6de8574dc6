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
    }
}
