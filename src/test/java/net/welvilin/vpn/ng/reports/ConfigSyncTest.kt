package net.welvilin.vpn.ng.reports

import android.content.Context
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.File
import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.MainApplication
import net.welvilin.vpn.ng.Screen
import net.welvilin.vpn.ng.SignedIn
import net.welvilin.vpn.ng.shell.Shell
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Settings saved at start and the backup switch reach the conf and backup endpoints through
 * WorkManager on a device online; an upload that cannot reach the server stays pending, sign-out
 * cancels it, and the next sign-in enqueues it again.
 */
class ConfigSyncTest : AppTest() {
    private val app get() = MainApplication.instance
    private val prefs get() = app.getSharedPreferences("pending_configuration_uploads", Context.MODE_PRIVATE)

    /** The unique work of [kind] that the app enqueued, as WorkManager lists it. */
    private fun queued(kind: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork("welvilin-upload-$kind").get()

    private fun waitUntil(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 40_000
        while (!ok()) { check(System.currentTimeMillis() < end) { what }; Screen.idle(500) }
    }

    @Test
    fun uploadsConfigAndBackupThenSignOutCancels() {
        online()
        val account = SignedIn.start()
        val uid = SignedIn.uid(account.first)
        // The RTT settings written at start signal a config upload.
        assertNotNull(prefs.getString("config", null))
        assertTrue(queued("config").any { it.state == WorkInfo.State.ENQUEUED })
        val conf = File("target/stubs/conf/$uid.json")
        waitUntil("config uploaded") { conf.isFile && prefs.getString("config", null) == null }
        assertTrue(conf.readText().contains("\"rttSettings\"") && conf.readText().contains("\"appConfig\""))
        // Turning backups on signals a backup upload.
        Shell.drawer("Settings")
        Shell.clickLast("Automatic backup")
        assertNotNull(prefs.getString("backup", null))
        val backup = File("target/stubs/backup/$uid.json")
        waitUntil("backup uploaded") { backup.isFile && prefs.getString("backup", null) == null }
        assertTrue(backup.readText().contains("conf_version"))
        // A latency setting saved while the server cannot be reached stays pending for a retry.
        offline {
            Shell.clickLast("Latency measurement")
            Shell.clickLast("Test cycles")
            Screen.type("Value", "7")
            Shell.clickLast("Done")
            Shell.clickLast("Save")
            Screen.waitFor("TCP, checked every")
            waitUntil("upload tried") { queued("config").any { it.runAttemptCount > 0 } }
            assertNotNull(prefs.getString("config", null))
            // A pending upload is cancelled by signing out and stays marked for the next session.
            Screen.click("Navigate back")
            Screen.click("Open menu")
            clickLast("Sign out")
            clickLast("Sign out")
            Screen.waitFor("Create an account")
            val work = queued("config").map { it.state }
            assertTrue(work.toString(), work.none { !it.isFinished } && WorkInfo.State.CANCELLED in work)
            assertNotNull(prefs.getString("config", null))
        }
        // Signing in again enqueues it again.
        Screen.type("Password", account.second)
        Screen.click("Sign in")
        Screen.waitFor(SignedIn.MAIN)
        assertTrue(queued("config").any { it.state == WorkInfo.State.ENQUEUED })
    }
}
