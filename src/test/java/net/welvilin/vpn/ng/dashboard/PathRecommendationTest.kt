/*
 * Opens the recommended-route picker from the connection editor, picks the first route by its tag
 * and saves. It checks that the chosen route's server replaces the automatic one, first in the
 * editor and then on the dashboard.
 */
package net.welvilin.vpn.ng.dashboard

import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.Screen
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = "w400dp-h1600dp")
class PathRecommendationTest : AppTest() {
    @Test
    fun rankedPathsFromTheServerAndChoosingOneUpdatesTheConnection() {
        Dash.startConnected()
        Dash.tap("Connection details")
        Dash.tap("Connection settings")
        Dash.tap("Pick a recommended route")
        Screen.waitFor("Route 1", 40)
        Dash.tapTag("path-picker-route-1")
        // The chosen path's server replaces the automatic one.
        Screen.waitFor("Name")
        check(!Dash.has("Automatic")) { Screen.texts() }
        Dash.tap("Save")
        Screen.waitFor("Balance: 5.00 USD", 40)
        check(!Dash.has("Automatic (KR Seoul (Seoul 1))")) { Screen.texts() }
    }
}
