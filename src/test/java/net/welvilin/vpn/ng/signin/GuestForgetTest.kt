package net.welvilin.vpn.ng.signin

import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.Screen
import net.welvilin.vpn.ng.SignedIn
import net.welvilin.vpn.ng.signin.SignInSteps.finishApp
import net.welvilin.vpn.ng.signin.SignInSteps.userName
import org.junit.Assert.assertNotEquals
import org.junit.Test

/** A saved guest that cannot sign in: the welcome offers to forget it, and the next start makes a new guest. */
class GuestForgetTest : AppTest() {
    @Test
    fun failedGuestIsForgotten() {
        val first = SignInSteps.start()
        Screen.click("Start for free")
        Screen.waitFor(SignedIn.MAIN)
        val guest = first.userName()
        SignInSteps.signOutGuest()
        first.finishApp()
        // The user comes back with the network down: the saved guest's sign-in fails.
        val app = offline {
            SignInSteps.start().also {
                Screen.click("Start for free")
                Screen.waitFor("Guest sign-in failed.")
                Screen.click("Forget this guest")
                SignInSteps.clickButton("Forget")
                Screen.waitFor("Start for free")
            }
        }
        Screen.click("Start for free")
        Screen.waitFor(SignedIn.MAIN)
        assertNotEquals(guest, app.userName())
    }
}
