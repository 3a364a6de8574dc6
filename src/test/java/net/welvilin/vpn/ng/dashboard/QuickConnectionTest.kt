package net.welvilin.vpn.ng.dashboard

import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.Screen
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = "w400dp-h1400dp")
class QuickConnectionTest : AppTest() {
    @Test
    fun quickEditDiscardApplyAndUndo() {
        Dash.startConnected()
        // Destination route: pick another region, then discard it.
        Dash.tap("Destination")
        Dash.tap("JP Tokyo")
        Dash.tap("Navigate back")
        Screen.waitFor("Discard changes?")
        Dash.tap("Discard")
        Screen.waitFor("Route ready", 40)
        check(Dash.has("KR Seoul")) { Screen.texts() }
        // Apply it this time: the snackbar offers undo, which restores the region.
        Dash.tap("Destination")
        Dash.tap("JP Tokyo")
        Dash.tap("Apply")
        Screen.waitFor("Changes applied", 40)
        check(Dash.has("JP Tokyo")) { Screen.texts() }
        Dash.tap("Undo")
        Screen.waitFor("KR Seoul")
        // Apps route opens the app selection; server route opens the server picker.
        Dash.tap("All apps")
        Screen.waitFor("All apps on this device use the VPN.")
        Dash.tap("Navigate back")
        Dash.tap("Automatic (KR Seoul (Seoul 1))")
        Screen.waitFor("Search servers")
    }
}
