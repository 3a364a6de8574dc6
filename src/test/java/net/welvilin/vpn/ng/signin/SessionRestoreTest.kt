package net.welvilin.vpn.ng.signin

import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.Screen
import net.welvilin.vpn.ng.SignedIn
import net.welvilin.vpn.ng.signin.SignInSteps.finishApp
import org.junit.Assert.assertFalse
import org.junit.Test

class SessionRestoreTest : AppTest() {
    @Test
    fun liveSessionComesBackAtANewActivityWithoutTheNetwork() {
        val (name, password) = SignedIn.newAccount()
        val first = SignInSteps.start()
        SignInSteps.signIn(name, password)
        Screen.waitFor(SignedIn.MAIN)
        first.finishApp()
        // The session is restored from what the app saved, not signed in again: the host is offline.
        offline {
            SignInSteps.start()
            Screen.waitFor(SignedIn.MAIN)
            assertFalse(Screen.texts().any { it == "Start for free" || it == "Sign in" })
        }
    }
}
