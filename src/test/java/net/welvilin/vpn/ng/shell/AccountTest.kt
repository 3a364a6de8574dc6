/*
 * Signs in, opens the Account screen and checks the user name, plan and credit balance, along with
 * the refresh message. It also checks where each history, plan and credits button leads: the Play
 * order history as an intent pinned to the store package, two pages in the browser, and the in-app
 * Credits screen.
 */
package net.welvilin.vpn.ng.shell

import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.MainApplication
import net.welvilin.vpn.ng.Screen
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AccountTest : AppTest() {
    @Test
    fun userInfoRefreshCardsAndLinks() {
        val (name, _) = Shell.start()
        Shell.drawer("Account")
        Screen.waitFor(name)
        Screen.waitFor("Pay per traffic")
        Screen.waitFor("5.00")
        Screen.click("Refresh account information")
        Screen.waitFor("Account information refreshed.")
        // Play history: the Play Store app's order history, pinned to its package.
        Screen.click("Google Play purchase history")
        // nextStartedActivity pops the latest intent the app started, so each click is checked
        // straight after it.
        val play = shadowOf(MainApplication.instance).nextStartedActivity
        assertEquals("com.android.vending", play.`package`)
        assertEquals("https://play.google.com/store/account/orderhistory", play.dataString)
        Screen.click("Welvilin payment history")
        assertEquals("https://vpn-vendor.example/admin/credits/history", Shell.browsed())
        Screen.click("Change Data Plan")
        assertEquals("https://vpn-vendor.example/admin/user/dataplan/modify", Shell.browsed())
        Screen.click("Buy credits")
        assertEquals("Credits", Shell.title())
    }
}
