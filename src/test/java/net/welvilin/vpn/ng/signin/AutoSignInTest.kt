package net.welvilin.vpn.ng.signin

import android.os.Handler
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.lifecycle.Lifecycle
import java.net.InetAddress
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.MainActivity
import net.welvilin.vpn.ng.MainApplication
import net.welvilin.vpn.ng.Screen
import net.welvilin.vpn.ng.SignedIn
import net.welvilin.vpn.ng.signin.SignInSteps.finishApp
import net.welvilin.vpn.ng.signin.SignInSteps.model
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric

/** A "next start" is a new activity after the first finished, with the process's live uid gone. */
class AutoSignInTest : AppTest() {
    private fun nextStart() = run { MainApplication.instance.signedInUid = null; SignInSteps.start() }

    @Test
    fun rememberedAccountSignsInAutomaticallyOrIsCancelled() {
        val (name, password) = SignedIn.newAccount()
        val first = SignInSteps.start()
        SignInSteps.signIn(name, password, rememberMe = true)
        Screen.waitFor(SignedIn.MAIN)
        first.finishApp()
        val auto = nextStart()
        Screen.waitFor(SignedIn.MAIN)
        assertEquals("Success", auto.model().uiState.value.autoLoginStatus)
        auto.finishApp()
        // The automatic sign-in waits for the reachability test: a port whose backlog is full holds
        // that test for its 3 s timeout, long enough to press Cancel.
        val reachable = System.getProperty("welvilin.fixedAddresses")
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { full ->
            val fillers = (1..4).mapNotNull {
                runCatching { Socket().apply { connect(InetSocketAddress(full.inetAddress, full.localPort), 200) } }.getOrNull()
            }
            System.setProperty("welvilin.fixedAddresses", "203.0.113.10:10009=127.0.0.1:${full.localPort}")
            // The activity start runs the looper until the sign-in ends, so Cancel is pressed from
            // a task posted to the main looper once the automatic sign-in has begun (its
            // reachability test runs), as a person would press it.
            MainApplication.instance.signedInUid = null
            val cancelled = Robolectric.buildActivity(MainActivity::class.java)
            val pressed = AtomicBoolean(false)
            val presser = thread {
                while (!pressed.get()) {
                    Handler(Looper.getMainLooper()).post {
                        if (!cancelled.get().lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED) ||
                            cancelled.model().uiState.value.firewallTestState != "Testing") return@post
                        Screen.find("Cancel")?.takeUnless { pressed.getAndSet(true) }
                            ?.config?.get(SemanticsActions.OnClick)?.action?.invoke()
                    }
                    Thread.sleep(20)
                }
            }
            cancelled.setup()
            presser.join(10_000)
            Screen.waitFor("I already have an account")
            val end = System.currentTimeMillis() + 5_000
            while (cancelled.model().uiState.value.autoLoginStatus != "Cancelled" && System.currentTimeMillis() < end) Screen.idle(100)
            assertEquals("Cancelled", cancelled.model().uiState.value.autoLoginStatus)
            assertFalse(cancelled.model().uiState.value.signInIsSignedIn)
            fillers.forEach(Socket::close)
        }
        System.setProperty("welvilin.fixedAddresses", reachable)
    }
}
