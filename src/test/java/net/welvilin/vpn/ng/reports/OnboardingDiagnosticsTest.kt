/*
 * Checks that onboarding diagnostics are recorded only after the user opts in. Before consent, the
 * copied summary says nothing is waiting. After consent, an app open, the sign-in journey and a
 * cancelled VPN attempt are written to a JSON file in the no-backup directory. Withdrawing consent
 * from Settings removes them again. The summary is the clipboard text copied from the sign-in
 * screen's advanced options, and each file check follows a short idle so that the write has
 * landed.
 */
package net.welvilin.vpn.ng.reports

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import java.io.File
import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.MainActivity
import net.welvilin.vpn.ng.MainApplication
import net.welvilin.vpn.ng.Screen
import net.welvilin.vpn.ng.SignedIn
import net.welvilin.vpn.ng.shell.Shell
import net.welvilin.vpn.ng.tunnel.Tunnel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowVpnService

/** Nothing is recorded before consent; with consent, app open and the sign-in journey land in the file and the summary. */
class OnboardingDiagnosticsTest : AppTest() {
    @Test
    fun recordsOnlyWithConsent() {
        val app = MainApplication.instance
        val file = File(app.noBackupFilesDir, "onboarding-diagnostics.json")
        val clip = app.getSystemService(ClipboardManager::class.java)
        // Clicks the copy button and returns the text of the first clipboard item; it throws if
        // nothing was copied.
        fun copied(): String { Screen.click("Copy diagnostics"); return clip.primaryClip!!.getItemAt(0).text.toString() }
        Tunnel.animationsOff()
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        Screen.click("I already have an account")
        Screen.click("Advanced options")
        // The first activity was built before consent, so its app open must not be counted.
        assertEquals("No diagnostics are waiting to be sent.", copied())
        // toggleBeside clicks the node just before the label, which is the switch in its row.
        toggleBeside("Share diagnostics")
        Screen.idle(300)
        assertTrue(file.readText().contains("\"consent\":true"))
        // A new activity is an app open, now recorded.
        first.pause().stop().destroy()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        Screen.click("I already have an account")
        Screen.click("Advanced options")
        assertTrue(copied().contains("APP_OPEN"))
        val account = SignedIn.newAccount()
        Screen.type("Username", account.first)
        Screen.type("Password", account.second)
        Screen.click("Sign in")
        Screen.waitFor(SignedIn.MAIN)
        Screen.idle(300)
        val stored = file.readText()
        assertTrue(stored, stored.contains("\"stage\":\"SIGN_IN\"") && stored.contains("SIGNIN_SUCCEEDED"))
        // A VPN attempt that the user does not allow (the host's consent screen answers Cancel).
        Tunnel.add("Tokyo", "Tokyo 1")
        // A non-null prepare intent makes the shadow VPN service report that system consent is
        // still needed, so Connect goes through the consent flow instead of starting a tunnel at
        // once.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        Tunnel.tap("Connect")
        Tunnel.tap("Not now")
        Tunnel.answerConsent(Activity.RESULT_CANCELED)
        Screen.idle(300)
        val vpn = file.readText()
        assertTrue(vpn, listOf("VPN_PERMISSION\",\"outcome\":\"CANCELLED", "VPN_CONNECT\",\"outcome\":\"CANCELLED").all { it in vpn })
        // Withdrawing consent in Settings drops everything recorded.
        Shell.drawer("Settings")
        Shell.clickLast("Share diagnostics")
        Screen.idle(300)
        assertFalse(file.readText().contains("APP_OPEN"))
    }
}
