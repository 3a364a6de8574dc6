/*
 * Takes the name SignedIn.newAccount returns, signs up with it again from the sign-in screen, and
 * waits for the "already taken" text.
 */
package net.welvilin.vpn.ng.signin

import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.Screen
import net.welvilin.vpn.ng.SignedIn
import org.junit.Test

class SignUpRefusedTest : AppTest() {
    @Test
    fun takenNameShowsTheServersMessage() {
        val (name, _) = SignedIn.newAccount()
        SignInSteps.start()
        SignUpSteps.fill(name)
        Screen.waitFor("This username is already taken.")
    }
}
