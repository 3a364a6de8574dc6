package net.welvilin.vpn.ng.dashboard

import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.Screen
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = "w400dp-h1400dp")
class ConnectionEditorTest : AppTest() {
    @Test
    fun editorLinksDiscardDialogAndSave() {
        // A per-app connection, so the editor also links to the app list.
        Dash.start()
        Dash.tap("Set up connection")
        Dash.tap("Selected apps")
        Dash.tapFirstCheckbox()
        Dash.tap("Continue"); Dash.tap("Welvilin relay servers"); Dash.tap("KR Seoul"); Dash.tap("Connect")
        Screen.waitFor("Route ready", 40)
        Dash.dismissNotificationAsk()
        Dash.tap("Connection details")
        Dash.tap("Connection settings")
        Screen.waitFor("Name")
        // Each link opens its picker; back returns to the editor.
        for ((link, shown) in listOf("Server" to "Search servers", "Destination" to "Search destinations",
                "Pick a recommended route" to "Route 1", "Selected apps" to "Search apps")) {
            Dash.tap(link, first = true)
            Screen.waitFor(shown)
            Dash.tap("Navigate back")
            Screen.waitFor("Name")
        }
        // Unsaved changes raise the discard dialog; "No" keeps editing.
        Screen.type("Name", "Edited")
        Dash.tap("Navigate back")
        Screen.waitFor("Discard Changes?")
        Dash.tap("No")
        // The MTU field takes a new value, which the saved connection keeps.
        Screen.type("MTU", "1300")
        Dash.tap("Save")
        Screen.waitFor("Balance: 5.00 USD", 40)
        Screen.waitFor("Edited")
        Dash.tap("Connection details")
        Dash.tap("Connection settings")
        Screen.waitFor("1300")
    }
}
