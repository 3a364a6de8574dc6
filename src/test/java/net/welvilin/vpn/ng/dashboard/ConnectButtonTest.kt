package net.welvilin.vpn.ng.dashboard

import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.Screen
import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig
import net.welvilin.vpn.ng.serializable.SerializableStaticNodeInfo
import net.welvilin.vpn.ng.tunnel.Tunnel
import org.junit.Test
import org.robolectric.annotation.Config

/** The connect button of a saved connection with an automatic server and no destination leads to the destination picker. */
@Config(qualifiers = "w400dp-h1400dp")
class ConnectButtonTest : AppTest() {
    @Test
    fun automaticServerWithoutDestinationLeadsToTheDestinationPicker() {
        Tunnel.start(SerializableSnapshotConfig(id = "auto", name = "Auto", selectedPrimaryServer = SerializableStaticNodeInfo("Auto")))
        Dash.tap("Choose a destination")
        Dash.tap("JP Tokyo")
        Dash.tap("Apply")
        // Back on the dashboard with a destination: the automatic route is worked out and the button connects.
        Screen.waitFor("Route ready", 40)
        check(Dash.has("Connect") && !Dash.has("Choose a destination")) { Screen.texts() }
    }
}
