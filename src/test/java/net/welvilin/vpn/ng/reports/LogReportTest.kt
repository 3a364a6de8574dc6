package net.welvilin.vpn.ng.reports

import host.ProcessRestart
import java.io.File
import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.Screen
import net.welvilin.vpn.ng.shell.Shell
import org.junit.Test
import org.robolectric.RuntimeEnvironment

/** Error lines the app records are kept in welvilin-reports.json with the user; the next start sends them. */
class LogReportTest : AppTest() {
    @Test
    fun errorsAreKeptWithTheUserAndSentAtTheNextStart() {
        val (user, _) = Shell.start()
        // The host's network goes down: the backup list fails to load, an error the app records.
        offline {
            Shell.drawer("Settings")
            Shell.clickLast("Restore backup")
            Screen.waitFor("Backups could not be loaded.")
            waitUntil("the error kept with the user") { kept().let { NOT_LOADED in it && "\"username\":\"$user\"" in it } }
        }
        ProcessRestart.restart(LogReportNextStart::class, "user" to user)
    }
}

/** The network is back at the next start: the kept lines reach the server as a report and leave the file. */
class LogReportNextStart : AppTest() {
    @Test
    fun sendsTheKeptErrors() {
        val user = System.getProperty("user")
        ProcessRestart.reopen()
        waitUntil("the report sent") { NOT_LOADED !in kept() }
        val sent = File("target/stubs/reports").listFiles()!!.mapNotNull { File(it, "report.json").takeIf(File::isFile)?.readText() }
        check(sent.any { "Automatic log report" in it && "\"username\": \"$user\"" in it && NOT_LOADED in it }) { "no report of $user" }
    }
}

private const val NOT_LOADED = "MUDEXP_00351"

private fun kept() = File(RuntimeEnvironment.getApplication().noBackupFilesDir, "welvilin-reports.json").takeIf(File::isFile)?.readText().orEmpty()

private fun waitUntil(what: String, ok: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!ok()) { check(System.currentTimeMillis() < end) { "$what: not so" }; Screen.idle(100) }
}
