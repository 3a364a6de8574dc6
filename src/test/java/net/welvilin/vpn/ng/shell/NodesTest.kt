package net.welvilin.vpn.ng.shell

import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class NodesTest : AppTest() {
    /** The rows shown: (location, RTT text) pairs after the count line. */
    private fun rows(): List<Pair<String, String>> {
        val t = Screen.texts()
        val from = t.indexOfFirst { it.endsWith(" servers") } + 1
        return t.subList(from, t.indexOf("Navigate back")).chunked(2).map { it[0] to it[1] }
    }

    @Test
    fun relaysSortedByLocationOrRttBothWays() {
        Shell.start()
        Shell.drawer("Servers")
        // The list takes the measurements made when it opens: reopen until the first round is done.
        val end = System.currentTimeMillis() + 90_000
        while (Screen.waitFor("7 servers").let { Screen.find("Measuring") != null } && System.currentTimeMillis() < end) {
            Screen.idle(3000)
            Shell.drawer("Servers")
        }
        Shell.clickLast("Name (A to Z)")
        val az = rows().map { it.first }
        assertEquals(az.sortedBy { it.lowercase() }, az)
        Shell.clickLast("Name (Z to A)")
        val za = rows().map { it.first }
        assertEquals(za.sortedByDescending { it.lowercase() }, za)
        assertTrue(za.first() > az.first())
        // RTT order follows the measured values of the view model's static nodes.
        val nodes = Shell.model().staticNodeList.value.associate { it.location to it.rttAvg }
        Shell.clickLast("Latency (lowest first)")
        val low = rows().map { nodes.getValue(it.first) }
        assertEquals(low.sorted(), low)
        Shell.clickLast("Latency (highest first)")
        val high = rows().map { nodes.getValue(it.first) }
        assertEquals(high.sortedDescending(), high)
        assertEquals("RTT_DESC", Shell.model().nodeListOptions.value.sort)
    }
}
