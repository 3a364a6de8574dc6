/*
 * Turns on diagnostics sharing from the sign-in form's advanced options. Copy must then put the
 * pending summary on the clipboard, or a fixed message when nothing is pending. On sign-up, a
 * reserved username draws a server error, and Copy beside it must put non-blank text on the
 * clipboard.
 */
package net.welvilin.vpn.ng.signin

import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.MainApplication
import net.welvilin.vpn.ng.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DiagnosticsTest : AppTest() {
    @Test
    fun consentSwitchAndCopyOnSignInAndSignUp() {
        val diagnostics = MainApplication.instance.onboardingDiagnostics
        SignInSteps.start()
        Screen.click("I already have an account")
        Screen.click("Advanced options")
        SignInSteps.toggle("Share diagnostics")
        assertEquals(true, diagnostics.consent.value)
        Screen.click("Copy diagnostics")
        val expected = diagnostics.pendingSummary().ifBlank { "No diagnostics are waiting to be sent." }
        assertEquals(expected, SignInSteps.clipboard())
        // Sign-up offers the copy beside a server error.
        Screen.click("Create an account")
        // The guest_reserved name is what the test relies on to get the reserved-name error
        // awaited below.
        Screen.type("Username", "guest_reserved")
        Screen.type("Email", "reserved@mail.example")
        Screen.type("Confirm password", "pw-reserved-1")
        Screen.type("Password", "pw-reserved-1")
        Screen.click("I agree to the Terms")
        SignInSteps.clickButton("Sign up")
        Screen.waitFor("are reserved")
        Screen.click("Copy diagnostics")
        assertTrue(SignInSteps.clipboard().isNotBlank())
    }
}
