package net.welvilin.vpn.ng.reports

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import java.io.File
import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.MainActivity
import net.welvilin.vpn.ng.Screen
import net.welvilin.vpn.ng.SignedIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Problem report from the drawer: draft kept across activities, refusal, storage failure + retry, upload, receipt. */
class ProblemReportTest : AppTest() {
    private fun openReport() {
        drawerTo("ReportProblem")
        Screen.waitFor("Attach app logs")
    }

    @Test
    fun draftSendReceipt() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val (user, _) = SignedIn.start()
        openReport()
        // Empty description: the hint shows and nothing is sent.
        Screen.waitFor("Describe the problem or attach a capture")
        clickTag("report-submit")
        assertTrue(Screen.find("Report sent") == null)
        val text = "VPN drops $user\nevery few minutes"
        Screen.type("Describe the problem", text)
        Screen.idle(500)
        val stored = File(app.noBackupFilesDir, "problem-report.json")
        assertTrue(stored.readText().contains(user))
        // A new activity reloads the draft.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        Screen.waitFor(SignedIn.MAIN)
        openReport()
        Screen.waitFor("every few minutes")
        // A draft that cannot be saved is a storage failure; the report is kept for retry.
        stored.delete(); File(stored, "x").mkdirs()
        Screen.click("Send report")
        Screen.waitFor("could not be saved on this device")
        File(stored, "x").delete(); stored.delete()
        // An unreachable server is a network failure, offered again for retry.
        offline {
            Screen.click("Retry sending")
            Screen.waitFor("Check your network and try again")
        }
        Screen.click("Retry sending")
        Screen.waitFor("Receipt number:", 30)
        val topic = Screen.texts().first { it.startsWith("Receipt number:") }.substringAfter(": ").trim().toInt()
        val saved = File("target/stubs/reports/%06d/report.json".format(topic)).readText()
        assertTrue(saved.contains("VPN drops $user") && saved.contains("\"username\": \"$user\""))
        assertTrue(saved.contains("\"logs\": \"")) // logGetContents of the native stand-in
        Screen.click("View your request")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertTrue(intent.dataString!!.endsWith("/topics/$topic"))
    }
}
