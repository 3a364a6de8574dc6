package net.welvilin.vpn.ng.dashboard

import android.content.ClipboardManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.Screen
import net.welvilin.vpn.ng.tunnel.Tunnel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = "w400dp-h1400dp")
class ConnectionDetailsTest : AppTest() {
    /** Lets the check's timeout, which runs on the looper's clock, pass slower than real time. */
    private fun awaitCheck() {
        repeat(400) { if (!Dash.has("Checking your public IP…")) return; Thread.sleep(50); Screen.idle(10) }
    }

    @Test
    fun publicIpSummaryDetailsRefreshAndCopy() {
        // The check's spinner runs frames that move the looper's clock on by themselves, past the
        // check's timeout; with animations off (as the tunnel tests have them) it stands still.
        val app = ApplicationProvider.getApplicationContext<Context>()
        Tunnel.animationsOff()
        Dash.startConnected()
        Dash.tap("Connection details")
        Screen.waitFor("Not checked yet")
        Dash.tap("Check now")
        awaitCheck()
        // The stand-in server sees a loopback address that is no node: the route is not Welvilin's.
        Screen.waitFor("Your traffic is not going through Welvilin.")
        Dash.tapTag("public-ip-details")
        Dash.tapTag("public-ip-refresh")
        awaitCheck()
        Screen.waitFor("Your traffic is not going through Welvilin.")
        Dash.tapTag("public-ip-copy")
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        assertEquals("127.0.0.1", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }
}
