/*
 * Runs the connection check twice. With no network that has internet, only the network check fails
 * and its button opens the wireless settings. After an internet capability is added to the active
 * network, the DNS and web checks pass against the server. It ends by following the report link
 * and the home link.
 */
package net.welvilin.vpn.ng.shell

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.MainApplication
import net.welvilin.vpn.ng.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

class DiagnosticsTest : AppTest() {
    @Test
    fun runsChecksRetriesAndLeadsOn() {
        Shell.start()
        Shell.drawer("Connection check")
        // No network with internet: the network check fails and the rest are skipped.
        Screen.waitFor("No network connection.")
        Screen.click("Network settings")
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(MainApplication.instance).nextStartedActivity?.action)
        // With a network, Run again checks DNS and web access against the server.
        val cm = MainApplication.instance.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // The capability is set on the active network itself, so the next run sees a network with
        // internet.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        Screen.click("Run again")
        Screen.waitFor("Websites can be reached.")
        Screen.waitFor("The device is connected to a network.")
        Screen.waitFor("Domain names resolve correctly.")
        // No step may still be in progress once the results show.
        assertFalse("Checking…" in Screen.texts())
        Screen.click("Report a problem")
        assertEquals("Report a problem", Shell.title())
        Screen.click("Navigate back")
        Screen.click("Back to home")
        assertEquals("Welvilin VPN", Shell.title())
    }
}
