/*
 * While connected, reads the service's last foreground notification: its channel name, its text,
 * the activity its tap opens, and its only action, Disconnect, which ends the tunnel when sent.
 */
package net.welvilin.vpn.ng.tunnel

import android.app.Notification
import android.app.NotificationManager
import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The foreground notification while connected: channel, text, tap target, and its Disconnect action. */
class NotificationTest : AppTest() {
    @Test
    fun showsTheTunnelAndDisconnectsFromItsAction() {
        Tunnel.start()
        Tunnel.connect()
        val notification = shadowOf(Tunnel.service!!.get()).lastForegroundNotification
        val channel = Tunnel.app().getSystemService(NotificationManager::class.java).getNotificationChannel(notification.channelId)
        assertEquals("Welvilin VPN", channel.name)
        assertEquals(Tunnel.app().getString(net.welvilin.vpn.ng.R.string.app_is_running), notification.extras.getString(Notification.EXTRA_TEXT))
        // The last saved intent of the content PendingIntent names the activity a tap opens.
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntents.last().component!!.className)

        // single() fails on zero or several actions, so Disconnect must be the only one.
        val action = notification.actions.single()
        assertEquals("Disconnect", action.title)
        action.actionIntent.send()
        Tunnel.shows("Disconnected")
    }
}
