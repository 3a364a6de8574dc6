/*
 * Drives the free VPN list in the setup wizard. It checks the three catalogue servers, filters by
 * country, sorts, and searches by city. Then it picks a server by its tag and checks that the
 * search is still set when the picker is reopened through Edit.
 */
package net.welvilin.vpn.ng.dashboard

import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.Screen
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = "w400dp-h1400dp")
class FreeVpnPickerTest : AppTest() {
    @Test
    fun freeServersFromTheCatalogueSearchCountrySortAndPick() {
        Dash.pauseFrames()
        Dash.start()
        Dash.tap("Set up connection")
        Dash.tap("All apps")
        Dash.tap("Free VPN")
        // The catalogue (GraphQL vNodes) lists three free servers.
        Screen.waitFor("Free 1")
        // Screen.find matches part of a text, unlike Dash.has, so each country prefix finds its
        // row's longer line.
        listOf("Japan ·", "Germany ·", "United States ·").forEach { check(Screen.find(it) != null) { Screen.texts() } }
        Dash.country("JP")
        check(Screen.find("Germany ·") == null) { Screen.texts() }
        Dash.country("all")
        Dash.tapTag("free-vpn-sort")
        Screen.idle(300)
        Screen.type("Search free servers", "Frankfurt")
        check(Screen.find("Germany ·") != null && Screen.find("Japan ·") == null) { Screen.texts() }
        Dash.tapTag("free-vpn-node-502")
        Screen.waitFor("Free VPN · DE Frankfurt (Free 1)")
        // Back in the picker, the search is remembered.
        Dash.tap("Edit", first = false)
        Screen.waitFor("Frankfurt")
        check(Screen.texts().contains("Frankfurt")) { Screen.texts() }
    }
}
