package net.welvilin.vpn.ng.shell

import kotlinx.serialization.json.Json
import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.Screen
import net.welvilin.vpn.ng.SignedIn
import net.welvilin.vpn.ng.serializable.ConnectionBackup
import net.welvilin.vpn.ng.serializable.SerializableRttSettings
import net.welvilin.vpn.ng.serializable.SerializableSnapshot
import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig
import org.junit.Assert.assertEquals
import org.junit.Test

class RestoreBackupTest : AppTest() {
    @Test
    fun listsAndRestoresTheServersBackup() {
        val account = SignedIn.newAccount()
        val backup = ConnectionBackup(SerializableRttSettings(maxRttTestCycles = 9),
            SerializableSnapshot(listOf(SerializableSnapshotConfig(name = "From backup"))))
        Shell.postBackup(account, Json.encodeToString(ConnectionBackup.serializer(), backup))
        Shell.start(account)
        Shell.drawer("Settings")
        Shell.clickLast("Restore backup")
        Shell.clickLast("1 connection")
        Screen.waitFor("Select a backup to restore")
        Shell.clickLast("OK")
        Screen.waitFor("Backup restored.")
        val model = Shell.model()
        assertEquals(9, model.rttSettings.value.maxRttTestCycles)
        assertEquals(listOf("From backup"), model.availableSnapshots.value.map { it.name })
    }
}
