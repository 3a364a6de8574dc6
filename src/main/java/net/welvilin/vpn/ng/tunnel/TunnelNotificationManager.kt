/*
 * Puts the owning service into the foreground with an ongoing notification and takes it back out,
 * tracking the state in isForeground so that repeated calls do nothing. makeForeground registers a
 * low-importance channel and builds a notification. Tapping it opens MainActivity with its parent
 * stack, and its action sends a DISCONNECT intent to MainTunnelService. It then starts the
 * foreground. Any exception is logged rather than thrown, which leaves isForeground false so a
 * later call can try again.
 */
package net.welvilin.vpn.ng.tunnel

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.TaskStackBuilder
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import net.welvilin.vpn.ng.MainActivity
import net.welvilin.vpn.ng.MainTunnelService
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.singleton.SingletonLogger

class TunnelNotificationManager(
    private val service: Service,
    private val logger: SingletonLogger,
) {
    companion object {
        /**
         * Passed to startForeground as the notification id; the string below names the channel.
         */
        const val NOTIFICATION_CHANNEL_ID_INT = 1327610211
        const val NOTIFICATION_CHANNEL_ID = "welvilinNotificationChannel"
    }

    var isForeground = false
        private set

    private fun createNotificationChannel() {
        val name = service.getString(R.string.app_name)
        val description = service.getString(R.string.vpn_status)
        val importance = NotificationManager.IMPORTANCE_LOW
        val channel = NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance).apply {
            setDescription(description)
        }
        val notificationManager = service.getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(channel)
    }

    fun makeForeground() {
        // Guard makes the call idempotent, so the channel and notification are built only once per
        // foreground period.
        if (isForeground) return

        try {
            createNotificationChannel()
            val notificationIntent = Intent(service, MainActivity::class.java)
            val stackBuilder = TaskStackBuilder.create(service).run {
                addNextIntentWithParentStack(notificationIntent)
                // FLAG_IMMUTABLE is mandatory for PendingIntents from Android 12, and
                // FLAG_UPDATE_CURRENT refreshes extras of a matching existing intent.
                getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            }

            val disconnectIntent = Intent(service, MainTunnelService::class.java).apply {
                action = "DISCONNECT"
            }
            // The close action starts MainTunnelService with the DISCONNECT action, using request
            // code 1.
            val disconnectPendingIntent = PendingIntent.getService(
                service, 1, disconnectIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val notification = NotificationCompat.Builder(service, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(service.getString(R.string.app_name))
                .setContentText(service.getString(R.string.app_is_running))
                .setOngoing(true)
                .setContentIntent(stackBuilder)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .addAction(
                    android.R.drawable.ic_menu_close_clear_cancel,
                    service.getString(R.string.disconnect),
                    disconnectPendingIntent
                )
                .build()

            // Android 14 and later require a foreground service type at start, so special use is
            // declared there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                service.startForeground(
                    NOTIFICATION_CHANNEL_ID_INT,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                )
            } else {
                service.startForeground(NOTIFICATION_CHANNEL_ID_INT, notification)
            }
            // Set only after startForeground returns, so a thrown exception leaves the flag false.
            isForeground = true
            logger.i("tunnel_notification_manager", "Marking as foreground service.")
        } catch (e: Exception) {
            logger.e("tunnel_notification_manager", "MUDEXP_00052: makeForeground() failed: Got $e", e)
        }
    }

    fun removeForeground() {
        if (!isForeground) return
        // STOP_FOREGROUND_REMOVE also dismisses the notification, not just the foreground status.
        service.stopForeground(android.app.Service.STOP_FOREGROUND_REMOVE)
        isForeground = false
    }
}
