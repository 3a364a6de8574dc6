package net.welvilin.vpn.ng.reports

import android.text.format.Formatter
import java.io.File
import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.MainApplication
import net.welvilin.vpn.ng.Screen
import net.welvilin.vpn.ng.SignedIn
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The capture screen without a live tunnel: armed and cancelled, a finished capture shown with its size, deleted
 * with undo, then attached to a report, refused by the server while damaged, and uploaded.
 */
class PacketCaptureTest : AppTest() {
    @Test
    fun armDeleteUndoAttachAndSend() {
        SignedIn.start()
        val app = MainApplication.instance
        drawerTo("ReportProblem")
        clickTag("report-diagnostics")
        Screen.waitFor("Start a capture, connect the VPN")
        // Armed before connecting (what "Connect and capture" asks first), then cancelled.
        app.tunnelConnection.requestPacketCapture(true)
        Screen.waitFor("Capture waiting for the connection")
        clickTag("capture-cancel")
        Screen.waitFor("Start a capture, connect the VPN")
        // A capture the engine finished: raw-IP pcap header and one 20-byte packet.
        val pcap = File(app.filesDir, "welvilin.pcap")
        val bytes = byteArrayOf(0xd4.toByte(), 0xc3.toByte(), 0xb2.toByte(), 0xa1.toByte(), 2, 0, 4, 0) +
            ByteArray(8) + byteArrayOf(0, 0, 4, 0, 101, 0, 0, 0) + ByteArray(8) +
            byteArrayOf(20, 0, 0, 0, 20, 0, 0, 0) + byteArrayOf(0x45) + ByteArray(19)
        // First written with a damaged header, which the server refuses.
        val damaged = bytes.copyOf().also { it[0] = 0 }
        pcap.writeBytes(damaged)
        Screen.waitFor("Capture complete")
        Screen.waitFor(Formatter.formatShortFileSize(app, bytes.size.toLong()))
        // Delete with undo: the file waits in the cache until the snackbar ends.
        clickTag("capture-delete")
        Screen.waitFor("Capture deleted")
        assertFalse(pcap.exists())
        assertEquals(1, app.cacheDir.listFiles { _, n -> n.startsWith("deleted-packets-") }!!.size)
        Screen.click("Undo")
        Screen.waitFor("Capture complete")
        assertArrayEquals(damaged, pcap.readBytes())
        // Attach to the report and send it with the capture.
        clickTag("capture-report")
        Screen.waitFor("Attach packet capture")
        Screen.click("Send capture")
        Screen.waitFor("The server could not accept the report.", 30)
        pcap.setLastModified(pcap.lastModified().also { pcap.writeBytes(bytes) })
        Screen.click("Retry sending")
        Screen.waitFor("Receipt number:", 30)
        val topic = Screen.texts().first { it.startsWith("Receipt number:") }.substringAfter(": ").trim().toInt()
        assertArrayEquals(bytes, File("target/stubs/reports/%06d/packet_dump.pcap".format(topic)).readBytes())
        assertTrue(File("target/stubs/reports/%06d/report.json".format(topic)).readText().contains("Packet capture"))
        assertFalse(pcap.exists())
    }
}
