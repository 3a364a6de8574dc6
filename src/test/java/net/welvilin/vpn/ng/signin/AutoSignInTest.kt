package net.welvilin.vpn.ng.signin

import host.ProcessRestart
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.Screen
import net.welvilin.vpn.ng.tunnel.Tunnel
import net.welvilin.vpn.ng.SignedIn
import org.junit.Assert.assertNull
import org.junit.Test

/** A remembered account signs in by itself at the next start of the app's process. */
class AutoSignInTest : AppTest() {
    @Test
    fun rememberedAccountSignsInAutomaticallyOrIsCancelled() {
        val (name, password) = SignedIn.newAccount()
        SignInSteps.start()
        SignInSteps.signIn(name, password, rememberMe = true)
        Screen.waitFor(SignedIn.MAIN)
        ProcessRestart.restart(AutoSignInNextStart::class)
    }
}

/** The next start signs in without the form; at the start after it, Cancel stops the automatic sign-in. */
class AutoSignInNextStart : AppTest() {
    @Test
    fun signsInThenIsCancelledAtTheStartAfter() {
        SignInSteps.start()
        Screen.waitFor(SignedIn.MAIN)
        // The automatic sign-in waits for the reachability test: a port whose backlog is full
        // holds that test for its 3 s timeout, long enough to press Cancel.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { full ->
            val fillers = (1..4).mapNotNull {
                runCatching { Socket().apply { connect(InetSocketAddress(full.inetAddress, full.localPort), 200) } }.getOrNull()
            }
            ProcessRestart.restart(AutoSignInCancelled::class, "welvilin.fixedAddresses" to "203.0.113.10:10009=127.0.0.1:${full.localPort}")
            fillers.forEach(Socket::close)
        }
    }
}

class AutoSignInCancelled : AppTest() {
    @Test
    fun cancelWhileTestingLeavesTheFormSignedOut() {
        // Animations off (a device setting): the spinner then lets the start finish, and the user can act.
        Tunnel.animationsOff()
        SignInSteps.start()
        Screen.waitFor("Signing in")
        Screen.click("Cancel")
        Screen.waitFor("I already have an account")
        // Past the reachability test's timeout the sign-in would have gone on: it must not.
        Screen.idle(5_000)
        assertNull(Screen.find(SignedIn.MAIN))
    }
}
