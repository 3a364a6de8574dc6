package net.welvilin.vpn.ng.dashboard

import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.Screen
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = "w400dp-h1600dp")
class NodeCombinationTest : AppTest() {
    @Test
    fun combinationScreenShowsTheServersAndKeepsTheChosenDestination() {
        Dash.pauseFrames()
        Dash.startConnected()
        Dash.tap("Connection details")
        Dash.tap("Connection settings")
        // Advanced mode, the second server left automatic: the destination still decides the route.
        Dash.tap("Server mode")
        Dash.tap("Advanced")
        Dash.tap("Select Welvilin servers")
        Screen.waitFor("Current settings")
        check(Dash.has("KR Seoul")) { Screen.texts() }
        // A destination chosen here survives the trip to the one-server screen and is saved.
        Dash.tapTag("destination-menu")
        Dash.tap("US New York")
        Dash.tap("Choose a server manually")
        Dash.tap("Tokyo 1")
        Screen.waitFor("Current settings")
        check(Dash.has("US New York") && !Dash.has("KR Seoul")) { Screen.texts() }
        Dash.tapTag("node-combination-save")
        Screen.waitFor("Pick a recommended route")
        check(Dash.has("US New York")) { Screen.texts() }
    }
}
