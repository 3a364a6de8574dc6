/*
 * Signs up a fresh account from the sign-in screen and waits for the main screen; SignUpSteps
 * fills and submits the form, and SignUpRefusedTest reuses it with a taken name.
 */
package net.welvilin.vpn.ng.signin

import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.Screen
import net.welvilin.vpn.ng.SignedIn
import org.junit.Test

class SignUpTest : AppTest() {
    @Test
    fun newAccountIsSignedIn() {
        SignInSteps.start()
        // nanoTime in base 36 gives a name unlikely to repeat, so the server won't refuse it as
        // taken.
        SignUpSteps.fill("u" + System.nanoTime().toString(36))
        Screen.waitFor(SignedIn.MAIN)
    }
}

object SignUpSteps {
    /** Opens the sign-up form from the sign-in screen, fills it for [name] and submits. */
    fun fill(name: String, password: String = "pw-$name-1") {
        Screen.click("I already have an account")
        Screen.click("Create an account")
        Screen.type("Username", name)
        Screen.type("Email", "$name@mail.example")
        Screen.type("Confirm password", password)
        Screen.type("Password", password)
        Screen.click("I agree to the Terms")
        SignInSteps.clickButton("Sign up")
    }
}
