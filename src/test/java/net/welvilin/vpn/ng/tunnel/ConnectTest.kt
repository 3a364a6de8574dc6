package net.welvilin.vpn.ng.tunnel

import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.Screen
import net.welvilin.vpn.ng.SignedIn
import org.junit.Test
import org.robolectric.annotation.Config

@Config(shadows = [ShadowVpnBuilder::class])
class ConnectTest : AppTest() {
    @Test
    fun connectsFromTheDashboard() {
        Tunnel.start()
        println("DASH: " + Screen.texts())
        Tunnel.connect()
        println("CONN: " + Screen.texts())
        check(Tunnel.ping() == 0)
        Screen.idle(1500)
        println("AFTER: " + Screen.texts())
    }
}
