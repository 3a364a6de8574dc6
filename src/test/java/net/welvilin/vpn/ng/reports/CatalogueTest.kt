package net.welvilin.vpn.ng.reports

import java.io.File
import java.net.InetSocketAddress
import java.net.Proxy
import kotlinx.coroutines.runBlocking
import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.MainApplication
import net.welvilin.vpn.ng.Screen
import net.welvilin.vpn.ng.SignedIn
import net.welvilin.vpn.ng.singleton.SingletonDestinationHints
import net.welvilin.vpn.ng.singleton.SingletonStaticNodes
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Static nodes and destination hints are fetched at start, cached in files, and read back when the server is unreachable. */
class CatalogueTest : AppTest() {
    @Test
    fun fetchedCachedAndReadBack() {
        SignedIn.start()
        val dir = MainApplication.instance.filesDir
        val nodesFile = File(dir, "welvilin-static_nodes.json")
        val hintsFile = File(dir, "welvilin-destination_hints.json")
        val end = System.currentTimeMillis() + 20_000
        while (!(nodesFile.isFile && hintsFile.isFile) && System.currentTimeMillis() < end) Screen.idle(200)
        val served = listOf(1, 12, 17, 23, 34, 41, 56, 63)
        assertEquals(served, SingletonStaticNodes.getInstance().getStaticNodes().map { it.sid })
        assertTrue(SingletonDestinationHints.getInstance().getDestinationHints().isNotEmpty())
        // Fresh copies whose fetch cannot reach the server read the cached files back.
        val offline = { OkHttpClient.Builder().proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", 1))).build() }
        val nodes = SingletonStaticNodes(offline)
        val hints = SingletonDestinationHints(offline)
        runBlocking { nodes.fetchStaticNodes().join(); hints.fetchDestinationHints().join() }
        assertEquals(served, nodes.getStaticNodes().map { it.sid })
        assertEquals(SingletonDestinationHints.getInstance().getDestinationHints(), hints.getDestinationHints())
    }
}
