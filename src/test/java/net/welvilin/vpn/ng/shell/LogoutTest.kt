/*
 * Drives the drawer's sign-out through its confirmation dialog on a signed-in app. Cancel keeps
 * the main screen, and a second Sign out ends on the sign-in form. The test then checks that the
 * saved session and user-info files are gone and that every backup upload queued under the
 * account-upload tag was cancelled.
 */
package net.welvilin.vpn.ng.shell

import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.File
import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.MainApplication
import net.welvilin.vpn.ng.Screen
import net.welvilin.vpn.ng.SignedIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LogoutTest : AppTest() {
    @Test
    fun drawerSignOutAsksThenSignsOut() {
        Shell.start()
        val app = MainApplication.instance
        val session = File(app.filesDir, "welvilin-signin.json")
        assertTrue(session.exists())
        // Turning backups on enqueues a backup upload.
        Shell.drawer("Settings")
        Shell.clickLast("Automatic backup")
        Screen.click("Navigate back")
        Screen.click("Open menu")
        Shell.clickLast("Sign out")
        Screen.waitFor("Sign out?")
        Shell.clickLast("Cancel")
        assertTrue(SignedIn.MAIN in Screen.texts().joinToString())
        Screen.click("Open menu")
        Shell.clickLast("Sign out")
        // The second click hits the dialog's confirm button, which is the last node with that
        // text, not the drawer item.
        Shell.clickLast("Sign out")
        Screen.waitFor("Forgot password?")
        assertFalse(session.exists())
        assertFalse(File(app.filesDir, "welvilin-userinfo.json").exists())
        val work = WorkManager.getInstance(app).getWorkInfosByTag("welvilin-account-upload").get()
        assertTrue(work.isNotEmpty())
        // The states are collected into a set, so any state other than CANCELLED, or a mix of
        // states, fails.
        assertEquals(setOf(WorkInfo.State.CANCELLED), work.map { it.state }.toSet())
    }
}
