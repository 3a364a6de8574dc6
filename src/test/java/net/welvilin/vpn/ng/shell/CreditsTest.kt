/*
 * Opens Buy credits with no Play billing available and checks the load failure and the disabled
 * buy button. It then checks that Retry fails the same way, that no purchase completes and that
 * the balance stays at 5.0.
 */
package net.welvilin.vpn.ng.shell

import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.Screen
import org.junit.Assert.assertEquals
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CreditsTest : AppTest() {
    @Test
    fun withoutPlayStoreBillingIsUnavailableAndRetries() {
        Shell.start()
        Shell.drawer("Account")
        Screen.click("Buy credits")
        Screen.waitFor("Credit options could not be loaded.", 60)
        // No product to choose: the buy button stays disabled.
        assertTrue(SemanticsProperties.Disabled in Screen.nodes().last { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Choose an amount" } }.config)
        Screen.click("Retry")
        Screen.waitFor("Credit options could not be loaded.", 60)
        assertNull(Screen.find("Purchase complete"))
        // The balance is read from the shell model with a tolerance of 0.001, so the state is
        // checked and not only the screen.
        assertEquals(5.0, Shell.model().userInfo.value!!.payCredits, 0.001)
    }
}
