package net.welvilin.vpn.ng.tunnel

import java.io.File
import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.Screen
import net.welvilin.vpn.ng.reports.clickTag
import net.welvilin.vpn.ng.reports.drawerTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Packet capture with a live tunnel: armed by "Connect and capture", finished into the report, then started while connected. */
class CaptureWhileConnectedTest : AppTest() {
    private val pcap get() = File(Tunnel.app().filesDir, "welvilin.pcap")

    /** Pings through the tunnel while recording, finishes, and expects the report with the capture attached. */
    private fun recordAndFinish() {
        Tunnel.shows("Recording traffic…")
        assertEquals(0, Tunnel.ping())
        clickTag("capture-finish")
        Tunnel.shows("Attach packet capture")
        // Header (24 bytes), then the echo request and its reply with their record headers.
        assertTrue(pcap.length().toString(), pcap.length() >= 24 + 2 * (16 + 60))
    }

    @Test
    fun armedCaptureRecordsTunnelTrafficAndStartsAgainWhileConnected() {
        Tunnel.start()
        Tunnel.consentGiven()
        drawerTo("ReportProblem")
        clickTag("report-diagnostics")
        Tunnel.tap("Connect and capture")
        recordAndFinish()
        // Back on the capture screen with the tunnel still up: start a new capture over the old one.
        clickTag("report-diagnostics")
        Tunnel.shows("Capture complete")
        clickTag("capture-start")
        recordAndFinish()
    }
}
