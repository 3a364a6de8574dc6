package net.welvilin.vpn.ng.reports

import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.MainApplication
import net.welvilin.vpn.ng.Screen
import net.welvilin.vpn.ng.SignedIn
import net.welvilin.vpn.ng.serializable.SerializableSignIn
import net.welvilin.vpn.ng.serializable.SerializableStaticNodeItem
import net.welvilin.vpn.ng.singleton.RttDependencies
import net.welvilin.vpn.ng.singleton.SingletonRttCheck
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The monitor thread started with the app measures the nodes, saves and uploads to rtt_update; it pauses while the VPN runs. */
class RttCheckTest : AppTest() {
    @Test
    fun measuresSavesUploadsAndPauses() {
        SignedIn.start()
        val uid = SerializableSignIn.loadFromFile()!!.user!!.uid
        val stored = File("target/stubs/rtt/$uid.json")
        val end = System.currentTimeMillis() + 60_000
        while (!stored.isFile && System.currentTimeMillis() < end) Screen.idle(500)
        val text = stored.readText()
        assertTrue(text, listOf(1, 12, 17, 23, 34, 41, 56, 63).all { "\"$it\"" in text })
        assertTrue(File(MainApplication.instance.filesDir, "rtt.txt").isFile)
        // With the VPN running (or the screen off) the loop only waits.
        val measured = AtomicInteger()
        val slept = AtomicInteger()
        for (deps in listOf(
            RttDependencies(nodes = { listOf(SerializableStaticNodeItem(1, "n", "127.0.0.3", "JP", "10.0.0.1", 12)) }, vpnRunning = { true },
                measure = { _, _, _ -> measured.incrementAndGet() }, sleep = { slept.incrementAndGet(); Thread.sleep(5) }),
            RttDependencies(nodes = { listOf(SerializableStaticNodeItem(1, "n", "127.0.0.3", "JP", "10.0.0.1", 12)) }, vpnRunning = { false }, screenOff = { true },
                average = { 0f }, measure = { _, _, _ -> measured.incrementAndGet() }, sleep = { slept.incrementAndGet(); Thread.sleep(5) }),
        )) SingletonRttCheck(deps).init()
        while (slept.get() < 40) Thread.sleep(10)
        assertEquals(0, measured.get())
    }
}
