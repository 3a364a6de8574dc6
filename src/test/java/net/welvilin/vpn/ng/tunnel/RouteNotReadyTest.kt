package net.welvilin.vpn.ng.tunnel

import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

/** Connecting (here from the tile) while the automatic route is not ready only shows a toast. */
class RouteNotReadyTest : AppTest() {
    @Test
    fun automaticServerWithoutRouteGivesTheToast() {
        Tunnel.start(SerializableSnapshotConfig(id = "auto", name = "Auto"))
        ShadowVpnService.setPrepareResult(null)
        Robolectric.buildService(WelvilinTileService::class.java).create().get().onClick()
        Tunnel.until("the toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(Tunnel.app().getString(net.welvilin.vpn.ng.R.string.auto_route_not_ready), ShadowToast.getTextOfLatestToast())
        assertEquals(null, Tunnel.service)
    }
}
