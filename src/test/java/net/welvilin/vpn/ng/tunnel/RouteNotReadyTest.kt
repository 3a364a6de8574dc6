package net.welvilin.vpn.ng.tunnel

import net.welvilin.vpn.ng.AppTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

/**
 * Connecting (here from the tile) while the automatic route is not ready only shows a toast and
 * asks for the route again; once it is ready, the tile connects.
 */
class RouteNotReadyTest : AppTest() {
    @Test
    fun tileWaitsForTheAutomaticRouteAndAsksForIt() {
        Tunnel.start(tokyo = false)
        ShadowVpnService.setPrepareResult(null)
        val tile = Robolectric.buildService(WelvilinTileService::class.java).create().get()
        // The host's network is down while the connection is saved: no route can be calculated.
        offline {
            Tunnel.add("Auto", null, destination = "JP Tokyo")
            Tunnel.shows("The route could not be calculated.")
            tile.onClick()
            Tunnel.until("the toast") { ShadowToast.getTextOfLatestToast() != null }
        }
        assertEquals(Tunnel.app().getString(net.welvilin.vpn.ng.R.string.auto_route_not_ready), ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(Tunnel.app()).peekNextStartedService())
        // Back online, the next click asks for the route again; with the route ready, a click connects.
        tile.onClick()
        Tunnel.shows("Route ready", 40)
        assertEquals(null, shadowOf(Tunnel.app()).peekNextStartedService())
        tile.onClick()
        Tunnel.shows("Connected")
    }
}
