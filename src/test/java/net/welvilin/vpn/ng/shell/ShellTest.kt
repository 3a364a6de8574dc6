package net.welvilin.vpn.ng.shell

import java.time.Duration
import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowSystemClock

class ShellTest : AppTest() {
    @Test
    fun appBarBottomBarBackAndRefreshOnResume() {
        Shell.start()
        // Dashboard: app name, menu icon, bottom bar; the menu icon opens the drawer.
        assertEquals("Welvilin VPN", Shell.title())
        assertNull(Screen.find("Navigate back"))
        assertTrue("Set up connection" in Screen.texts())
        assertNull(Screen.find("Close navigation menu"))
        Screen.click("Open menu")
        Screen.waitFor("Close navigation menu")
        Shell.clickLast("Settings")
        Screen.idle(1000)
        // Inner screen: its own title, a back arrow, no bottom bar; the arrow goes back.
        assertEquals("Settings", Shell.title())
        assertNull(Screen.find("Open menu"))
        assertFalse("Set up connection" in Screen.texts())
        Shell.clickLast("Latency measurement")
        assertEquals("Latency settings", Shell.title())
        Screen.click("Navigate back")
        assertEquals("Settings", Shell.title())
        // System back leaves the inner screen for the dashboard.
        Shell.app.get().onBackPressedDispatcher.onBackPressed()
        Screen.idle(500)
        assertEquals("Welvilin VPN", Shell.title())
        // Refresh on resume: a stale balance is replaced by the server's once the app resumes.
        val model = Shell.model()
        model._userInfo.value = model.userInfo.value!!.copy(payCredits = 1234.0)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31))
        Shell.app.pause().resume()
        Screen.idle(2000)
        assertEquals(5.0, model.userInfo.value!!.payCredits, 0.001)
    }
}
