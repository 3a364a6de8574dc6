package net.welvilin.vpn.ng.tunnel

import host.ShadowVpnBuilder
import android.app.Activity
import android.content.Intent
import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

/** Connect from the dashboard: rationale once, consent refused then given, then traffic through the tunnel. */
class ConnectTest : AppTest() {
    @Test
    fun connectsFromTheDashboardThroughTheConsentFlow() {
        Tunnel.start()
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        Tunnel.tap("Connect")
        Tunnel.tap("Not now")                       // the one-time notification rationale
        Tunnel.answerConsent(Activity.RESULT_CANCELED)
        assertEquals("VPN permission was not granted.", ShadowToast.getTextOfLatestToast())
        assertEquals(0, ShadowVpnBuilder.established)

        Tunnel.tap("Connect")
        assertNull(Screen.find("Allow notifications?"))
        Tunnel.answerConsent(Activity.RESULT_OK)
        Tunnel.shows("Connected")
        // The interface carries the address the server gave, and its traffic reaches the server.
        assertTrue(ShadowVpnBuilder.interfaceSettings.toString(), ShadowVpnBuilder.interfaceSettings.any { it.startsWith("a,10.111.0.") })
        assertEquals(0, Tunnel.ping())
        Tunnel.until("traffic counted") { Screen.find("↓ 0 B") == null }
        assertNotEquals(null, Screen.find("↑ 60 B"))
    }
}
