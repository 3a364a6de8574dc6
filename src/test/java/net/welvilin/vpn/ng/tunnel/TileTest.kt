/*
 * Drives the quick settings tile service directly: while listening, its state follows the tunnel;
 * with VPN consent given, clicks disconnect and connect in turn; without consent, a click opens
 * MainActivity.
 */
package net.welvilin.vpn.ng.tunnel

import android.content.Intent
import android.service.quicksettings.Tile
import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** The quick settings tile follows the tunnel; a click disconnects, connects, or opens the app. */
class TileTest : AppTest() {
    @Test
    fun followsTheTunnelAndTogglesIt() {
        Tunnel.start()
        val tile = Robolectric.buildService(WelvilinTileService::class.java).create().get()
        tile.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)

        Tunnel.connect()
        // until idles and pumps until the tile catches up; an immediate check could still see the
        // inactive state.
        Tunnel.until("active tile") { tile.qsTile.state == Tile.STATE_ACTIVE }
        assertEquals("Connected", tile.qsTile.subtitle)

        tile.onClick()
        Tunnel.shows("Disconnected")
        Tunnel.until("inactive tile") { tile.qsTile.state == Tile.STATE_INACTIVE }

        tile.onClick()                                  // consent given: connects without the app
        Tunnel.shows("Connected")
        tile.onClick()
        Tunnel.shows("Disconnected")

        // A non-null prepare result means consent is missing, as VpnService.prepare returns an
        // intent in that case.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        // Cleared so that the check below sees only the activity this click starts, not earlier
        // ones.
        shadowOf(Tunnel.app()).clearNextStartedActivities()
        tile.onClick()                                  // no consent: opens the app
        Tunnel.until("the app opened") { shadowOf(Tunnel.app()).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(Tunnel.app()).nextStartedActivity.component!!.className)
    }
}
