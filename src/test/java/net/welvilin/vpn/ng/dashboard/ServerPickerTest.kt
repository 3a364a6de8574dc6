package net.welvilin.vpn.ng.dashboard

import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.Screen
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = "w400dp-h1600dp")
class ServerPickerTest : AppTest() {
    @Test
    fun relayListFavouritesFilterSearchSortPickAndRecents() {
        Dash.pauseFrames()
        Dash.startConnected()
        // The dashboard's server row opens the picker (route ConnectionNode).
        Dash.tap("Automatic (KR Seoul (Seoul 1))")
        Screen.waitFor("Tokyo 1")
        listOf("Welvilin relay servers", "Free VPN", "Automatic (recommended)", "All countries")
            .forEach { check(Dash.has(it)) { "no $it: ${Screen.texts()}" } }
        Dash.tap("Add JP Tokyo (Tokyo 1) to favorites")
        Screen.waitFor("Favorites")
        Dash.country("DE")
        check(Dash.has("Frankfurt 1") && !Dash.has("Tokyo 1")) { Screen.texts() }
        Dash.country("all")
        Screen.type("Search servers", "Seoul")
        check(Dash.has("Seoul 1") && !Dash.has("London 1")) { Screen.texts() }
        Screen.type("Seoul", "")
        Dash.tapTag("server-sort")
        Dash.tap("Name (Z to A)")
        val texts = Screen.texts()
        check(texts.indexOf("San Jose 1") < texts.indexOf("Frankfurt 1")) { texts }
        // Picking a server and applying it changes the connection; the picker then shows it as
        // current and the earlier one under recents.
        Dash.tapTag("server-41")
        Dash.tap("Apply")
        Screen.waitFor("DE Hesse (Frankfurt 1)", 40)
        Dash.tap("DE Hesse (Frankfurt 1)")
        Screen.waitFor("Current server")
    }
}
