package net.welvilin.vpn.ng.signin

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.MainApplication
import net.welvilin.vpn.ng.Screen
import net.welvilin.vpn.ng.SignedIn
import net.welvilin.vpn.ng.signin.SignInSteps.finishApp
import net.welvilin.vpn.ng.signin.SignInSteps.model
import org.junit.Assert.assertEquals
import org.junit.Test

/** A "next start" is a new activity after the first finished, with the process's live uid gone. */
class AutoSignInTest : AppTest() {
    private fun nextStart() = MainApplication.instance.signedInUid.let { MainApplication.instance.signedInUid = null }
        .let { SignInSteps.start() }

    @Test
    fun rememberedAccountSignsInAutomaticallyOrIsCancelled() {
        val (name, password) = SignedIn.newAccount()
        val first = SignInSteps.start()
        SignInSteps.signIn(name, password, rememberMe = true)
        Screen.waitFor(SignedIn.MAIN)
        first.finishApp()
        val third = nextStart()
        Screen.waitFor(SignedIn.MAIN)
        assertEquals("Success", third.model().uiState.value.autoLoginStatus)
        third.finishApp()
        // The automatic sign-in waits for the reachability test: a port whose backlog is full holds
        // that test for its 3 s timeout, long enough to press Cancel.
        val reachable = System.getProperty("welvilin.fixedAddresses")
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { full ->
            val fillers = (1..4).mapNotNull {
                runCatching { Socket().apply { connect(InetSocketAddress(full.inetAddress, full.localPort), 200) } }.getOrNull()
            }
            System.setProperty("welvilin.fixedAddresses", "203.0.113.10:10009=127.0.0.1:${full.localPort}")
            println("DBG fillers=" + fillers.size + " t=" + System.currentTimeMillis())
            val c = nextStart()
            println("DBG t=" + System.currentTimeMillis() + " " + c.model().uiState.value + Screen.texts())
            Screen.idle(500)
            println("DBG t=" + System.currentTimeMillis() + " " + c.model().uiState.value + Screen.texts())
            Screen.click("Cancel")
            Screen.waitFor("Remember me")
            assertEquals(name, Screen.find("Username")!!.let { Screen.texts().first { it == name } })
            fillers.forEach(Socket::close)
        }
        System.setProperty("welvilin.fixedAddresses", reachable)
    }
}
