/*
 * Starts the app twice against the stub server. First its address is mapped to a closed local
 * port, where the firewall test must fail and turn bypass on. Then the original mapping is
 * restored, where the test must succeed and turn bypass off.
 */
package net.welvilin.vpn.ng.signin

import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.Screen
import net.welvilin.vpn.ng.signin.SignInSteps.finishApp
import net.welvilin.vpn.ng.signin.SignInSteps.model
import org.junit.Assert.assertEquals
import org.junit.Test

class FirewallTestTest : AppTest() {
    private fun bypassAfterTest(expectedState: String): Boolean {
        val app = SignInSteps.start()
        val end = System.currentTimeMillis() + 15_000
        // Polls every 100 ms for up to 15 s; the assertion after the loop reports a timeout.
        while (app.model().uiState.value.firewallTestState != expectedState && System.currentTimeMillis() < end) Screen.idle(100)
        assertEquals(expectedState, app.model().uiState.value.firewallTestState)
        return app.model().appConfig.isFirewallBypassModeEnabled().also { app.finishApp() }
    }

    @Test
    fun refusedTurnsBypassOnReachableTurnsItOff() {
        val reachable = System.getProperty("welvilin.fixedAddresses")
        System.setProperty("welvilin.fixedAddresses", "203.0.113.10:10009=127.0.0.1:1")
        assertEquals(true, bypassAfterTest("Failed"))
        System.setProperty("welvilin.fixedAddresses", reachable)
        assertEquals(false, bypassAfterTest("Success"))
    }
}
