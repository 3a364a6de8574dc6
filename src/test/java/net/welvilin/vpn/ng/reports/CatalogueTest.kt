package net.welvilin.vpn.ng.reports

import host.ProcessRestart
import java.io.File
import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.Screen
import net.welvilin.vpn.ng.SignedIn
import net.welvilin.vpn.ng.dashboard.Dash
import net.welvilin.vpn.ng.shell.Shell
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The server and region lists fetched at a start are cached; a next start that cannot reach the server shows them. */
class CatalogueTest : AppTest() {
    @Test
    fun cachedCatalogueShowsWhenTheServerIsOutOfReach() {
        SignedIn.start()
        val dir = RuntimeEnvironment.getApplication().filesDir
        val end = System.currentTimeMillis() + 20_000
        while (!listOf("welvilin-static_nodes.json", "welvilin-destination_hints.json").all { File(dir, it).isFile }) {
            check(System.currentTimeMillis() < end) { "nothing cached" }
            Screen.idle(200)
        }
        // The host's network to the server is down at the next start.
        ProcessRestart.restart(CatalogueNextStart::class, "https.proxyHost" to "127.0.0.1", "https.proxyPort" to "1")
    }
}

@Config(qualifiers = "w400dp-h1600dp")
class CatalogueNextStart : AppTest() {
    @Test
    fun showsTheCachedServersAndRegions() {
        ProcessRestart.reopen()
        Shell.drawer("Servers")
        Screen.waitFor("7 servers")
        Screen.waitFor("KR Seoul (Seoul 1)")
        Shell.drawer("Dashboard")
        for (step in listOf("Set up connection", "All apps", "Welvilin relay servers")) Dash.tap(step)
        listOf("KR Seoul", "JP Tokyo", "US New York", "GB London", "DE Frankfurt").forEach { Screen.waitFor(it) }
    }
}
