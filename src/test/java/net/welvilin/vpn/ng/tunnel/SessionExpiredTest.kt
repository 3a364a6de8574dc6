package net.welvilin.vpn.ng.tunnel

import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.Screen
import net.welvilin.vpn.ng.SignedIn
import org.junit.Test

/** The app's token expires on the server: connecting fails as an expired session; signing in again renews it. */
class SessionExpiredTest : AppTest() {
    @Test
    fun expiredSessionSignsInAgainThenConnects() {
        Tunnel.start()
        val account = SignedIn.account!!
        // Eight sign-ins on other devices: the server keeps an account's eight newest tokens.
        repeat(8) { SignedIn.elsewhere(account) }
        Tunnel.consentGiven()
        Tunnel.tap("Connect")
        Tunnel.shows("Your session has expired. Please sign in again.")
        // The automatic sign-in with the expired token fails too: the user types the password.
        Tunnel.tap("Sign in again")
        Screen.type("Password", account.second)
        Screen.click("Sign in")
        Screen.waitFor(SignedIn.MAIN)
        Tunnel.tap("Connect")
        Tunnel.shows("Connected")
    }
}
