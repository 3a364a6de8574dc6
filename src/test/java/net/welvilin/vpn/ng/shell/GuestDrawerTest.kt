/*
 * A guest who expands the Website · Forums entry sees Forums but neither My requests nor Website.
 */
package net.welvilin.vpn.ng.shell

import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.Screen
import net.welvilin.vpn.ng.SignedIn
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class GuestDrawerTest : AppTest() {
    @Test
    fun guestSeesNoMyRequestsOrWebsite() {
        Robolectric.buildActivity(net.welvilin.vpn.ng.MainActivity::class.java).setup()
        Screen.click("Start for free")
        Screen.waitFor(SignedIn.MAIN)
        Screen.click("Open menu")
        Shell.clickLast("Website · Forums")
        // The texts are read once after expanding, so all three checks see the same screen.
        val texts = Screen.texts()
        assertTrue("Forums" in texts)
        assertFalse("My requests" in texts)
        assertFalse("Website" in texts)
    }
}
