package net.welvilin.vpn.ng.tunnel

import java.io.File
import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.MainApplication
import net.welvilin.vpn.ng.Screen
import org.junit.Assert.assertNull
import org.junit.Test

/**
 * The interrupted-connection notice: a process that died with the tunnel up leaves the marker in
 * noBackupFilesDir. Robolectric gives one process per test, so the next process's start is played
 * by running the application's onCreate again once the marker exists.
 */
class InterruptedTest : AppTest() {
    @Test
    fun showsTheNoticeAfterTheProcessDiedWithTheTunnelUp() {
        val app = Tunnel.app() as MainApplication
        File(app.noBackupFilesDir, "tunnel-active").createNewFile()
        app.onCreate()
        Tunnel.start()
        Tunnel.shows("The connection was interrupted.")
        Tunnel.consentGiven()
        Tunnel.tap("Reconnect")
        Tunnel.shows("Connected")
        assertNull(Screen.find("The connection was interrupted."))
    }
}
