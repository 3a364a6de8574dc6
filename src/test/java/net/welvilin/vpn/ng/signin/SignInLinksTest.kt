/*
 * Clicks the terms and privacy links on the welcome screen, then the username and password
 * recovery links on the sign-in form. The four browser intents must open the matching pages in
 * that order.
 */
package net.welvilin.vpn.ng.signin

import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.Screen
import org.junit.Assert.assertEquals
import org.junit.Test

class SignInLinksTest : AppTest() {
    @Test
    fun recoveryTermsAndPrivacyOpenTheBrowser() {
        SignInSteps.start()
        val opened = mutableListOf<String?>()
        for (link in listOf("Terms of Service", "Privacy Policy")) { SignInSteps.clickButton(link); opened += SignInSteps.browsed() }
        Screen.click("I already have an account")
        for (link in listOf("Find username", "Forgot password?")) { Screen.click(link); opened += SignInSteps.browsed() }
        assertEquals(
            listOf("agreement/tos", "agreement/privacy_policy", "find_id", "find_pwd").map { "https://vpn-service.example/$it" },
            opened,
        )
    }
}
