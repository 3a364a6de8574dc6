package net.welvilin.vpn.ng.dashboard

import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.MainActivity
import net.welvilin.vpn.ng.Screen
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config

@Config(qualifiers = "w400dp-h1400dp")
class SavedConnectionsTest : AppTest() {
    private fun openList() {
        Dash.tap("Connection details")
        Dash.tap("Saved settings")
        Screen.waitFor("Add connection")
    }

    @Test
    fun addSwitchEditDeleteAndReloadSavedConnections() {
        Dash.pauseFrames()
        val first = Dash.startConnected()
        openList()
        // Add a second connection through the editor.
        Dash.tap("Add connection")
        Screen.type("Name", "Second")
        // An automatic server needs a destination before it can be saved.
        Dash.tap("Save")
        Screen.waitFor("Choose a region to continue.")
        Dash.tap("Destination")
        Dash.tap("JP Tokyo")
        Dash.tap("Save")
        Screen.waitFor("Second")
        // The new one is active; switch back to the first (not connected: no confirmation).
        check(Dash.has("Test connection") && Dash.has("Switch")) { Screen.texts() }
        Dash.tap("Switch")
        Screen.waitFor("Route ready", 40)
        check(Dash.has("KR Seoul")) { Screen.texts() }
        // A new activity reloads both from welvilin-snapshots.json.
        first.pause().stop().destroy()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        Screen.waitFor("Connection details")
        openList()
        Screen.waitFor("Second")
        // Edit the second: rename it.
        Dash.tapTag(Regex("saved-connection-.*-actions"), 1)
        Dash.tap("Open")
        Screen.type("Name", "Renamed")
        Dash.tap("Save")
        Screen.waitFor("Renamed")
        // Delete it.
        Dash.tapTag(Regex("saved-connection-.*-actions"), 1)
        Dash.tap("Delete")
        Dash.tap("Delete")
        Dash.gone("Renamed")
        // Connect the active one: back to the dashboard.
        Dash.tap("Test connection")
        Screen.waitFor("Balance: 5.00 USD", 40)
    }
}
