package net.welvilin.vpn.ng.dashboard

import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.Screen
import net.welvilin.vpn.ng.tunnel.Tunnel
import org.junit.Test
import org.robolectric.annotation.Config

/** The automatic server without a destination leads to the destination picker; with one, the route is worked out and the button connects. */
@Config(qualifiers = "w400dp-h1400dp")
class ConnectButtonTest : AppTest() {
    @Test
    fun automaticServerWithoutDestinationLeadsToTheDestinationPicker() {
        Tunnel.start()
        Dash.tap("JP Tokyo (Tokyo 1)")
        Screen.type("Tokyo 1", "")                      // the picker keeps the last search
        Dash.tap("Automatic (recommended)")
        Dash.tap("Choose a destination")
        Dash.tap("JP Tokyo")
        Dash.tap("Apply")
        // Back on the dashboard with a destination: the automatic route is worked out and the button connects.
        Screen.waitFor("Route ready", 40)
        check(Dash.has("Connect") && Dash.has("Automatic (JP Tokyo (Tokyo 1))")) { Screen.texts() }
    }
}
