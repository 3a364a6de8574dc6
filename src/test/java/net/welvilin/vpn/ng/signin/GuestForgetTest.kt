package net.welvilin.vpn.ng.signin

import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.Screen
import net.welvilin.vpn.ng.network.GuestCredential
import org.junit.Assert.assertNull
import org.junit.Test

/** A saved guest whose key the server refuses: the welcome offers to forget it. */
class GuestForgetTest : AppTest() {
    @Test
    fun refusedGuestIsForgotten() {
        val (uid, name) = SignInSteps.newGuest(SignInSteps.guestKey())
        SignInSteps.guestStore().save(GuestCredential(SignInSteps.guestKey(), uid, name))
        SignInSteps.start()
        Screen.click("Start for free")
        Screen.waitFor("Guest sign-in failed.")
        Screen.click("Forget this guest")
        SignInSteps.clickButton("Forget")
        Screen.idle(1000)
        assertNull(SignInSteps.guestStore().load())
    }
}
