/*
 * Reports the network lost to every registered callback while connected, then expects new backend
 * connections in the native log, Connected on screen and an echo reply.
 */
package net.welvilin.vpn.ng.tunnel

import android.net.ConnectivityManager
import net.welvilin.vpn.ng.AppTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/** A lost underlying network makes the tunnel reconnect its backends; traffic flows again. */
class NetworkLostTest : AppTest() {
    @Test
    fun reconnectsTheBackends() {
        Tunnel.start()
        Tunnel.connect()
        // Counted before the loss, so only connections logged afterwards end the wait below.
        val connects = Tunnel.logLines("backend: Connected to")
        val cm = Tunnel.app().getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(7)) }
        Tunnel.until("backends reconnected") { Tunnel.logLines("backend: Connected to") > connects }
        Tunnel.shows("Connected")
        assertEquals(0, Tunnel.ping())
    }
}
