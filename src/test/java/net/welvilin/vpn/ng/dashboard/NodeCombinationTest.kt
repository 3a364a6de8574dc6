package net.welvilin.vpn.ng.dashboard

import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.Screen
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = "w400dp-h1600dp")
class NodeCombinationTest : AppTest() {
    @Test
    fun combinationScreenShowsTheServersAndSavesTheDestination() {
        Dash.startConnected()
        Dash.tap("Connection details")
        Dash.tap("Connection settings")
        Dash.tap("Select Welvilin servers")
        Screen.waitFor("Current settings")
        check(Dash.has("KR Seoul")) { Screen.texts() }
        Dash.tapTag("node-combination-save")
        Screen.waitFor("Pick a recommended route")
    }
}
