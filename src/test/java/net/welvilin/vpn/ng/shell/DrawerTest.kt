/*
 * Opens every drawer destination and checks the toolbar title for each, then opens the four web
 * links and collects the URLs the browser receives. Website and Forums sit under an expandable
 * Website · Forums entry, and the menu is reopened after Website so that Forums can be reached.
 */
package net.welvilin.vpn.ng.shell

import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DrawerTest : AppTest() {
    @Test
    fun itemsNavigateAndLinksOpenTheBrowser() {
        Shell.start()
        for ((item, title) in listOf("Account" to "Account", "Servers" to "Servers", "Settings" to "Settings",
            "Connection check" to "Connection check", "Report a problem" to "Report a problem")) {
            Shell.drawer(item)
            assertEquals(item, title, Shell.title())
        }
        Shell.drawer("Dashboard")
        assertEquals("Welvilin VPN", Shell.title())
        val urls = mutableListOf<String?>()
        for (link in listOf("Documentation", "My requests")) {
            Shell.drawer(link)
            urls += Shell.browsed()
        }
        Screen.click("Open menu")
        Shell.clickLast("Website · Forums")
        for (link in listOf("Website", "Forums")) {
            Shell.clickLast(link)
            urls += Shell.browsed()
            if (link == "Website") { Screen.click("Open menu"); Screen.idle(300) }
        }
        // The four links must lead to four distinct addresses, and all of them must be https.
        assertEquals(4, urls.filterNotNull().distinct().size)
        assertTrue(urls.toString(), urls.all { it!!.startsWith("https://") })
    }
}
