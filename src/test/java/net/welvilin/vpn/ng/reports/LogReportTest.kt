package net.welvilin.vpn.ng.reports

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.MainApplication
import net.welvilin.vpn.ng.Screen
import net.welvilin.vpn.ng.SignedIn
import net.welvilin.vpn.ng.report.LogReportManager
import net.welvilin.vpn.ng.singleton.SingletonLogger
import org.junit.Assert.assertTrue
import org.junit.Test

/** Error lines from the native log reach welvilin-reports.json with the user, and the next start sends them. */
class LogReportTest : AppTest() {
    private fun waitUntil(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!ok()) { check(System.currentTimeMillis() < end) { what }; Screen.idle(100) }
    }

    @Test
    fun recordsKeepsAndSends() {
        val (user, _) = SignedIn.start()
        val app = MainApplication.instance
        val file = File(app.noBackupFilesDir, "welvilin-reports.json")
        val line = "boom-${System.nanoTime()}"
        SingletonLogger.getInstance().e("test", line, null)
        SingletonLogger.getInstance().i("test", "info-$line") // only errors are kept
        waitUntil("line kept") { file.isFile && file.readText().contains(line) }
        assertTrue(file.readText().contains("\"username\":\"$user\"") && !file.readText().contains("info-$line"))
        // The next start (a new manager over the same file) sends the pending lines and empties the list.
        val scope = CoroutineScope(Dispatchers.IO)
        LogReportManager(file, "5.1.16", onError = { throw it }).start(scope)
        waitUntil("report sent") { !file.readText().contains(line) }
        val sent = File("target/stubs/reports").listFiles()!!.mapNotNull { File(it, "report.json").takeIf(File::isFile) }
            .map { it.readText() }.single { line in it }
        assertTrue(sent.contains("Automatic log report") && sent.contains("\"username\": \"$user\""))
        // A file that cannot be written reports to onError.
        val errors = mutableListOf<Throwable>()
        LogReportManager(File(file, "sub/welvilin-reports.json"), "5.1.16", onError = { errors += it }).start(scope)
        waitUntil("onError") { errors.isNotEmpty() }
    }
}
