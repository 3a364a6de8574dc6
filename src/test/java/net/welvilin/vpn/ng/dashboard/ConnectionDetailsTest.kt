package net.welvilin.vpn.ng.dashboard

import android.content.ClipboardManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.Screen
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = "w400dp-h1400dp")
class ConnectionDetailsTest : AppTest() {
    @Test
    fun publicIpSummaryDetailsRefreshAndCopy() {
        Dash.startConnected()
        Dash.tap("Connection details")
        Screen.waitFor("Not checked yet")
        Dash.tap("Check now")
        // The check's timeout runs on the looper's clock, which idling moves faster than real time,
        // so on a busy host it can time out; the refresh button checks again.
        repeat(3) { if (Dash.has("Your public IP could not be checked.")) Dash.tapTag("public-ip-refresh") else Screen.idle(3000) }
        // The stand-in server sees a loopback address that is no node: the route is not Welvilin's.
        Screen.waitFor("Your traffic is not going through Welvilin.")
        Dash.tapTag("public-ip-details")
        Dash.tapTag("public-ip-refresh")
        Screen.waitFor("Your traffic is not going through Welvilin.")
        Dash.tapTag("public-ip-copy")
        val clipboard = ApplicationProvider.getApplicationContext<Context>().getSystemService(ClipboardManager::class.java)
        assertEquals("127.0.0.1", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }
}
