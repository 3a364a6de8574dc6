/*
 * Turns automatic backup on after choosing UDP latency measurement, and waits for the upload to
 * appear as a file in the stub server's backup folder. It then turns backup off, switches to TCP
 * and renames the saved connection. Restoring the backup must bring back the original name and
 * UDP.
 */
package net.welvilin.vpn.ng.shell

import java.io.File
import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.Screen
import net.welvilin.vpn.ng.SignedIn
import net.welvilin.vpn.ng.dashboard.Dash
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.annotation.Config

/** Automatic backup uploads the connections and latency settings; Restore backup brings them back. */
@Config(qualifiers = "w400dp-h1400dp")
class RestoreBackupTest : AppTest() {
    /**
     * Picks [protocol] in the latency settings and saves; the wait relies on the Settings row
     * summary starting with the protocol name.
     */
    private fun latency(protocol: String) {
        Shell.clickLast("Latency measurement")
        Shell.clickLast(protocol)
        Shell.clickLast("Save")
        Screen.waitFor("$protocol, checked every")
    }

    @Test
    fun automaticBackupIsRestored() {
        online()
        Dash.pauseFrames()
        Dash.startConnected()
        Shell.drawer("Settings")
        latency("UDP")
        Shell.clickLast("Automatic backup")
        // WorkManager uploads the backup 10 s later; the server keeps it with the account's.
        val name = SignedIn.account!!.first
        val uid = SignedIn.uid(name)
        val end = System.currentTimeMillis() + 40_000
        // Polls every 500 ms and fails after 40 s, four times the upload delay.
        while (!File("target/stubs/backup/$uid.json").exists()) {
            check(System.currentTimeMillis() < end) { "no backup uploaded" }
            Screen.idle(500)
        }
        // Backups off, then the settings and the connection's name change.
        Shell.clickLast("Automatic backup")
        latency("TCP")
        Shell.drawer("Dashboard")
        Dash.tap("Connection details")
        Dash.tap("Saved settings")
        Dash.tapTag(Regex("saved-connection-.*-actions"))
        Dash.tap("Open")
        Screen.type("Name", "Renamed")
        Dash.tap("Save")
        Screen.waitFor("Renamed")
        Screen.click("Navigate back")
        Shell.drawer("Settings")
        Shell.clickLast("Restore backup")
        // The backup is listed by its connection count.
        Shell.clickLast("1 connection")
        Shell.clickLast("OK")
        Screen.waitFor("Backup restored.")
        Shell.clickLast("Back to home")
        Screen.waitFor("My connection")
        // Restore replaces the renamed connection, so the new name must be gone.
        assertFalse(Dash.has("Renamed"))
        Shell.drawer("Settings")
        Screen.waitFor("UDP, checked every")
    }
}
