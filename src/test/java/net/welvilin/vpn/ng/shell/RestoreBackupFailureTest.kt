package net.welvilin.vpn.ng.shell

import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.Screen
import org.junit.Assert.assertEquals
import org.junit.Test

class RestoreBackupFailureTest : AppTest() {
    @Test
    fun emptyListThenAnUnreadableBackupFailsPlainly() {
        val account = Shell.start()
        Shell.drawer("Settings")
        Shell.clickLast("Restore backup")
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
