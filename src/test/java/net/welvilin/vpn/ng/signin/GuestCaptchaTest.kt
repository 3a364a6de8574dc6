package net.welvilin.vpn.ng.signin

import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.Screen
import net.welvilin.vpn.ng.SignedIn
import net.welvilin.vpn.ng.signin.SignInSteps.userName
import org.junit.Assert.assertEquals
import org.junit.Test

/** A guest whose name the server locked (failed sign-ins from elsewhere): its next start asks for the captcha. */
class GuestCaptchaTest : AppTest() {
    @Test
    fun lockedGuestCopiesItsNameAndOpensTheCaptchaPage() {
        val app = SignInSteps.start()
        Screen.click("Start for free")
        Screen.waitFor(SignedIn.MAIN)
        val name = app.userName()
        SignInSteps.signOutGuest()
        SignInSteps.lock(name)
        Screen.click("Start for free")
        Screen.click("Complete verification")
        assertEquals(name, SignInSteps.clipboard())
        assertEquals("https://vpn-service.example/signin_captcha", SignInSteps.browsed())
    }
}
