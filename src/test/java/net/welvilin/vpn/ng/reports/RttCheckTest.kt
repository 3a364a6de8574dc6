package net.welvilin.vpn.ng.reports

import android.os.PowerManager
import java.io.File
import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.MainApplication
import net.welvilin.vpn.ng.Screen
import net.welvilin.vpn.ng.SignedIn
import net.welvilin.vpn.ng.shell.Shell
import net.welvilin.vpn.ng.tunnel.Tunnel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The monitor thread started with the app measures the nodes, saves and uploads to rtt_update; it pauses while the VPN runs or the screen is off. */
class RttCheckTest : AppTest() {
    private fun cycles() = Tunnel.logLines("Perform the RTT check.")

    /** The user asks for new measurements (Settings > Latency measurement > Reset measurements), then goes back to the dashboard. */
    private fun resetMeasurements() {
        Shell.drawer("Settings")
        Shell.clickLast("Latency measurement")
        Shell.clickLast("Reset measurements")
        Shell.clickLast("Reset")
        Screen.waitFor("Measurement reset requested.")
        Screen.click("Navigate back")
        Screen.click("Navigate back")
        Screen.waitFor(SignedIn.MAIN)
    }

    /** No new check cycle starts in the next few seconds (the loop waits 3 s, or 5 s with the screen off, between looks). */
    private fun paused() {
        val before = cycles()
        Screen.idle(8_000)
        assertEquals(before, cycles())
    }

    @Test
    fun measuresSavesUploadsAndPauses() {
        val (user, _) = Tunnel.start()
        val stored = File("target/stubs/rtt/${SignedIn.uid(user)}.json")
        Tunnel.until("RTT uploaded", 60) { stored.isFile }
        val text = stored.readText()
        assertTrue(text, listOf(1, 12, 17, 23, 34, 41, 56, 63).all { "\"$it\"" in text })
        assertTrue(File(MainApplication.instance.filesDir, "rtt.txt").isFile)
        // With the VPN running the loop only waits; once it stops, the measurements asked for run.
        Tunnel.connect()
        resetMeasurements()
        paused()
        val connected = cycles()
        Tunnel.tap("Disconnect")
        Tunnel.until("a check cycle") { cycles() > connected }
        // Likewise with the screen off (the host's power manager says so).
        val power = shadowOf(Tunnel.app().getSystemService(PowerManager::class.java))
        power.setIsInteractive(false)
        resetMeasurements()
        paused()
        val dark = cycles()
        power.setIsInteractive(true)
        Tunnel.until("a check cycle") { cycles() > dark }
    }
}
