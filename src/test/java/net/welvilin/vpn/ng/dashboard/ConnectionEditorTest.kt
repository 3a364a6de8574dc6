package net.welvilin.vpn.ng.dashboard

import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.Screen
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = "w400dp-h1400dp")
class ConnectionEditorTest : AppTest() {
    @Test
    fun editorLinksDiscardDialogAndSave() {
        Dash.startConnected()
        Dash.tap("Connection details")
        Dash.tap("Connection settings")
        Screen.waitFor("Name")
        // Each link opens its picker; back returns to the editor.
        for ((link, shown) in listOf("Server" to "Search", "Destination" to "Search destinations", "Pick a recommended route" to "Search", "Full VPN" to "Per-app VPN")) {
            Dash.tap(link)
            Screen.waitFor(shown)
            Screen.nodes() // settle
            if (link == "Full VPN") Dash.tap("Per-app VPN") else Dash.tap("Navigate back")
        }
        Dash.tap("Selected apps")
        Screen.waitFor("Search")
        Dash.tap("Navigate back")
        // Unsaved changes raise the discard dialog; "No" keeps editing.
        Screen.type("Name", "Edited")
        Dash.tap("Navigate back")
        Screen.waitFor("Discard Changes?")
        Dash.tap("No")
        Dash.tap("Save")
        Screen.waitFor("Balance: 5.00 USD", 40)
        Screen.waitFor("Edited")
    }
}
