package net.welvilin.vpn.ng.shell

import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CreditsTest : AppTest() {
    @Test
    fun withoutPlayStoreBillingIsUnavailableAndRetries() {
        Shell.start()
        Shell.drawer("Account")
        Screen.click("Buy credits")
        Screen.waitFor("Credit options could not be loaded.", 60)
        assertNull(Screen.find("Choose an amount"))
        Screen.click("Retry")
        Screen.waitFor("Credit options could not be loaded.", 60)
        assertNull(Screen.find("Purchase complete"))
        assertEquals(5.0, Shell.model().userInfo.value!!.payCredits, 0.001)
    }
}
