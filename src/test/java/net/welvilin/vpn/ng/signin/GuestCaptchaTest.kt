package net.welvilin.vpn.ng.signin

import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.Screen
import net.welvilin.vpn.ng.network.GuestCredential
import org.junit.Assert.assertEquals
import org.junit.Test

class GuestCaptchaTest : AppTest() {
    @Test
    fun lockedGuestCopiesItsNameAndOpensTheCaptchaPage() {
        val key = SignInSteps.guestKey()
        val (uid, name) = SignInSteps.newGuest(key)
        SignInSteps.lock(name)
        SignInSteps.guestStore().save(GuestCredential(key, uid, name))
        SignInSteps.start()
        Screen.click("Start for free")
        Screen.click("Complete verification")
        assertEquals(name, SignInSteps.clipboard())
        assertEquals("https://vpn-service.example/signin_captcha", SignInSteps.browsed())
    }
}
