package net.welvilin.vpn.ng.signin

import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.Screen
import org.junit.Assert.assertTrue
import org.junit.Test

/** A name the server locked behind its captcha signs up but cannot sign in: the sign-in screen says so. */
class RegistrationResultTest : AppTest() {
    @Test
    fun failedSignInAfterSignUpShowsTheSnackbarOnTheSignInForm() {
        val name = "r" + System.nanoTime().toString(36)
        SignInSteps.lock(name)
        SignInSteps.start()
        SignUpSteps.fill(name)
        Screen.waitFor("Account created, but sign-in failed: Too many failed sign-in attempts")
        assertTrue(Screen.texts().contains(name))
    }
}
