package net.welvilin.vpn.ng.shell

import java.io.File
import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.MainApplication
import net.welvilin.vpn.ng.Screen
import org.junit.Assert.assertEquals
import org.junit.Test

class RestoreBackupFailureTest : AppTest() {
    @Test
    fun refusedEmptyAndUnreadableBackupsShowPlainly() {
        val account = Shell.start()
        // A session whose token the server refuses: the list fails plainly, Retry loads it again.
        val file = File(MainApplication.instance.filesDir, "welvilin-signin.json")
        val session = file.readText()
        file.writeText(session.replace(Regex("\"jwt\":\\s*\"[^\"]+\""), "\"jwt\":\"expired\""))
        Shell.drawer("Settings")
        Shell.clickLast("Restore backup")
        Screen.waitFor("Backups could not be loaded.")
        file.writeText(session)
        Screen.click("Retry")
        Screen.waitFor("No backups available.")
        // The server takes a backup whose settings the app cannot read.
        Shell.postBackup(account, """{"snapshot_v2":{"snapshots":[]},"rttSettings":{"maxRttTestCycles":"many"}}""")
        Screen.click("Navigate back")
        Shell.clickLast("Restore backup")
        Shell.clickLast("0 connections")
        Shell.clickLast("OK")
        Screen.waitFor("The backup could not be restored.")
        assertEquals(2, Shell.model().rttSettings.value.maxRttTestCycles)
    }
}
