package net.welvilin.vpn.ng.tunnel

import java.io.File
import net.welvilin.vpn.ng.AppTest
import org.junit.Assert.assertNotEquals
import org.junit.Test

/** A token the auth server refuses: connecting fails as an expired session, and "Sign in again" renews it for the next connect. */
class SessionExpiredTest : AppTest() {
    @Test
    fun expiredSessionSignsInAgainThenConnects() {
        Tunnel.start()
        val session = File(Tunnel.app().filesDir, "welvilin-signin.json")
        val saved = session.readText()
        session.writeText(saved.replace(Regex("\"token_v3\":\\s*\"[^\"]+\""), "\"token_v3\":\"stale\""))
        Tunnel.consentGiven()
        Tunnel.tap("Connect")
        Tunnel.shows("Your session has expired. Please sign in again.")
        // The sign-in service still holds the saved session: the automatic sign-in issues a new token.
        session.writeText(saved)
        Tunnel.tap("Sign in again")
        Tunnel.shows("Disconnected")
        assertNotEquals(saved, session.readText())
        Tunnel.tap("Connect")
        Tunnel.shows("Connected")
    }
}
