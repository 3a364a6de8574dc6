/*
 * Signs in three times. A username alone shows neither progress nor an error, and a wrong password
 * shows the server's error. The right password then succeeds with firewall bypass switched on in
 * advanced options. Afterwards the app must keep bypass on and leave automatic sign-in off, since
 * Remember me was not ticked.
 */
package net.welvilin.vpn.ng.signin

import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.Screen
import net.welvilin.vpn.ng.SignedIn
import net.welvilin.vpn.ng.signin.SignInSteps.model
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PasswordSignInTest : AppTest() {
    @Test
    fun emptyRefusedWrongPasswordShowsServerErrorThenSignsInWithBypass() {
        val (name, password) = SignedIn.newAccount()
        val app = SignInSteps.start()
        Screen.click("I already have an account")
        Screen.type("Username", name)
        Screen.click("Sign in")
        Screen.idle(1000)
        assertFalse(Screen.texts().any { "Signing in" in it || "Wrong" in it })
        Screen.type("Password", "not-$password")
        Screen.click("Sign in")
        Screen.waitFor("Wrong username or password.")
        Screen.click("Advanced options")
        SignInSteps.toggle("Firewall bypass mode")
        Screen.type("Password", password)
        Screen.click("Sign in")
        Screen.waitFor(SignedIn.MAIN)
        assertTrue(app.model().appConfig.isFirewallBypassModeEnabled())
        assertFalse(app.model().appConfig.isAutoLoginEnabled())
    }
}
