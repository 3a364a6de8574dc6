package net.welvilin.vpn.ng.dashboard

import android.content.Context
import android.net.ConnectivityManager
import androidx.test.core.app.ApplicationProvider
import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.MainApplication
import net.welvilin.vpn.ng.Screen
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@Config(qualifiers = "w400dp-h1400dp")
class DashboardTest : AppTest() {
    @Test
    fun dashboardCardsWarningsRouteStatusAndConnectButton() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        shadowOf(context.getSystemService(ConnectivityManager::class.java))
            .setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED)
        Dash.start()
        Screen.waitFor("Disconnected")
        Screen.waitFor("Balance: 5.00 USD")
        // Both warnings show, and each one's "Don't show again" hides it.
        Screen.waitFor("Data Saver is on")
        Screen.waitFor("Battery optimization is on")
        Dash.tap("Don't show again", first = true)
        Dash.gone("Data Saver is on")
        Dash.tap("Don't show again")
        Dash.gone("Battery optimization is on")
        // The packet-capture shortcut shows while a capture is armed and opens the report.
        val connection = (context as MainApplication).tunnelConnection
        connection.requestPacketCapture(true)
        Dash.tap("Capture waiting for the connection")
        Screen.waitFor("Attach app logs")
        connection.requestPacketCapture(false)
        Dash.tap("Navigate back")
        // Without a connection the button leads to setup; the wizard then makes one.
        Dash.tap("Set up connection")
        Screen.waitFor("Which apps should use the VPN?")
        Dash.tap("All apps"); Dash.tap("Welvilin relay servers"); Dash.tap("KR Seoul"); Dash.tap("Connect")
        // Back on the dashboard: the connection card with its rows and the automatic route status.
        Screen.waitFor("Route ready", 40)
        Dash.dismissNotificationAsk()
        listOf("Apps", "All apps", "Server", "Automatic (KR Seoul (Seoul 1))", "Destination", "KR Seoul", "Connect")
            .forEach { check(Dash.has(it)) { "no $it: ${Screen.texts()}" } }
        Dash.tap("Recalculate")
        Screen.waitFor("The best route has not changed.", 40)
        Dash.tap("Manage alternatives")
        Screen.waitFor("Other routes")
    }
}
