package net.welvilin.vpn.ng.dashboard

import android.content.Intent
import band.mud.android.vpn.TunnelManager
import androidx.test.core.app.ApplicationProvider
import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.MainApplication
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.Screen
import net.welvilin.vpn.ng.serializable.SerializableSnapshot
import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig
import net.welvilin.vpn.ng.singleton.SingletonShortest
import net.welvilin.vpn.ng.tunnel.AutomaticRouteState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@Config(qualifiers = "w400dp-h1400dp")
class AutomaticRouteTest : AppTest() {
    @Test
    fun tunnelManagerWaitsForTheRouteAndAsksForIt() {
        Dash.startConnected()
        val app = ApplicationProvider.getApplicationContext<MainApplication>()
        val refreshed = mutableListOf<SerializableSnapshotConfig>()
        val started = mutableListOf<Intent>()
        fun manager(state: () -> AutomaticRouteState) = TunnelManager(app, { SerializableSnapshot.loadFromFile(app) }, state, { refreshed += it }, { started += it })
        // Not ready (no route for the saved connection): no service, a toast, and a refresh request.
        check(!manager { AutomaticRouteState() }.connectImmediately())
        assertEquals(app.getString(R.string.auto_route_not_ready), ShadowToast.getTextOfLatestToast())
        assertEquals(1, refreshed.size)
        assertEquals(0, started.size)
        // With the route SingletonShortest prepared (RTT through the native stand-in, then /sp/calc), it starts the service.
        check(manager { SingletonShortest.getInstance().activeRouteState.value }.connectImmediately())
        assertEquals(1, started.size)
    }
}
