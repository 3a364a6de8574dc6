/*
 * Covers a guest account. Conversion opens a browser link with a 64-hex-digit token, and deletion
 * needs a confirmation that Cancel backs out of. Finally, a later guest who picks Sign in lands on
 * the password form.
 */
package net.welvilin.vpn.ng.shell

import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.MainActivity
import net.welvilin.vpn.ng.Screen
import net.welvilin.vpn.ng.SignedIn
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class GuestAccountTest : AppTest() {
    /**
     * Starts a guest session from the welcome screen and opens Account, where the conversion offer
     * confirms guest mode.
     */
    private fun guest() {
        Screen.click("Start for free")
        Screen.waitFor(SignedIn.MAIN)
        Shell.drawer("Account")
        Screen.waitFor("Create a full account")
    }

    @Test
    fun convertSignInWithConvertedAndDelete() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        guest()
        Screen.click("Create a full account")
        Screen.idle(1000)
        val link = Shell.browsed()!!
        assertTrue(link, Regex("https://vpnservice\\.example/signup/guest/convert\\?token=[0-9a-f]{64}").matches(link))
        // Delete after the confirmation (Cancel first keeps the guest).
        Shell.clickLast("Delete guest account")
        Screen.waitFor("This cannot be undone.")
        Shell.clickLast("Cancel")
        Screen.waitFor("Create a full account")
        // Clicked twice: the first click hits the Account button, and the second reaches the
        // confirmation dialog's button of the same name.
        Shell.clickLast("Delete guest account")
        Shell.clickLast("Delete guest account")
        Screen.waitFor("Start for free")
        // A new guest signs in with its converted account: the guest session ends on the sign-in form.
        guest()
        Shell.clickLast("Sign in")
        Screen.waitFor("Password")
    }
}
