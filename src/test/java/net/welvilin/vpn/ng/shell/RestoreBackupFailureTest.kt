package net.welvilin.vpn.ng.shell

import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.Screen
import org.junit.Assert.assertEquals
import org.junit.Test

class RestoreBackupFailureTest : AppTest() {
    @Test
    fun unloadableEmptyAndUnreadableBackupsShowPlainly() {
        val account = Shell.start()
        Shell.drawer("Settings")
        // With the host's network down the list fails plainly; Retry loads it once it is back.
        offline {
            Shell.clickLast("Restore backup")
            Screen.waitFor("Backups could not be loaded.")
        }
        Screen.click("Retry")
        Screen.waitFor("No backups available.")
        // Another device of the account uploads a backup whose settings the app cannot read.
        Shell.postBackup(account, """{"snapshot_v2":{"snapshots":[]},"rttSettings":{"maxRttTestCycles":"many"}}""")
        Screen.click("Navigate back")
        Shell.clickLast("Restore backup")
        Shell.clickLast("0 connections")
        Shell.clickLast("OK")
        Screen.waitFor("The backup could not be restored.")
        assertEquals(2, Shell.model().rttSettings.value.maxRttTestCycles)
    }
}
