/*
 * Walks through the destination picker opened from the dashboard's destination row. It marks a
 * favourite, narrows the list by country and by search, and opens the region help dialog. Then it
 * checks that favourites come before recents.
 */
package net.welvilin.vpn.ng.dashboard

import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.Screen
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = "w400dp-h1600dp")
class DestinationPickerTest : AppTest() {
    @Test
    fun hintsSearchCountryFavouritesRecentsAndRegionHelp() {
        // Frames are paused first because the country filter opens a dropdown popup, and its
        // per-frame polling would keep idling from ending.
        Dash.pauseFrames()
        Dash.startConnected()
        Dash.tap("Destination")
        Screen.waitFor("US New York")
        Dash.tap("Add GB London to favorites")
        Screen.waitFor("Remove GB London from favorites")
        Dash.country("JP")
        check(Dash.has("JP Tokyo") && !Dash.has("US New York")) { Screen.texts() }
        Dash.country("all")
        Screen.type("Search destinations", "frank")
        check(Dash.has("DE Frankfurt") && !Dash.has("JP Tokyo")) { Screen.texts() }
        Screen.type("frank", "")
        Dash.tap("Servers are picked automatically for the region you choose.")
        Screen.waitFor("About regions")
        Dash.tap("OK")
        // Favourites come first, then recents (KR Seoul was used).
        val texts = Screen.texts()
        check(texts.indexOf("GB London") < texts.indexOf("KR Seoul") && texts.indexOf("KR Seoul") < texts.indexOf("DE Frankfurt")) { texts }
    }
}
