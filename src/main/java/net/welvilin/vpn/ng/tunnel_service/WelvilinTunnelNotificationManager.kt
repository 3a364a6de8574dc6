/*
 * Puts the tunnel service into the foreground with an ongoing low-importance notification that
 * opens MainActivity, and takes it out again. makeForeground creates the channel, builds the tap
 * intent and notification, and calls startForeground; isForeground guards both methods so repeated
 * calls do nothing.
 */
package net.welvilin.vpn.ng.tunnel_service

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
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.singleton.WelvilinSingletonLogger

class WelvilinTunnelNotificationManager(
    private val service: Service,
    private val logger: WelvilinSingletonLogger
) {

    companion object {
        const val NOTIFICATION_CHANNEL_ID = "welvilinNotificationChannel"
        const val NOTIFICATION_CHANNEL_ID_INT = 1327610211
    }

    /**
     * Set only after startForeground returns and cleared by removeForeground; a failed
     * makeForeground leaves it false, so a later call tries again.
     */
    var isForeground = false
        private set

    private fun createNotificationChannel() {
        val name = "Welvilin"
        val descriptionText = "Welvilin Desc"
        // Creating a channel whose id already exists does not add a second one, so calling this on
        // each makeForeground is allowed.
        val importance = NotificationManager.IMPORTANCE_LOW
        val channel = NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance).apply {
            description = descriptionText
        }
        val notificationManager =
            service.getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(channel)
    }

    fun makeForeground() {
        if (isForeground) return
        try {
            // Create notification channel if needed
            createNotificationChannel()

            val notificationIntent = Intent(service, MainActivity::class.java)

            // The back stack from MainActivity's parent stack is wrapped in an immutable
            // PendingIntent; FLAG_UPDATE_CURRENT updates an existing one with request code 0
            // instead of making another.
            val pendingIntent = TaskStackBuilder.create(service).run {
                addNextIntentWithParentStack(notificationIntent)
                getPendingIntent(
                    0, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            }

            val notification = NotificationCompat.Builder(service, NOTIFICATION_CHANNEL_ID).apply {
                setSmallIcon(R.drawable.logo)
                setContentTitle(service.getString(R.string.app_name))
                setContentText(service.getString(R.string.app_is_running))
                setOngoing(true)
                setContentIntent(pendingIntent)
                setPriority(NotificationCompat.PRIORITY_DEFAULT)
            }.build()

            // API 34 and above need a foreground service type, here special use; older versions
            // take the two-argument call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) // Sdk 34
            {
                service.startForeground(
                    NOTIFICATION_CHANNEL_ID_INT,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                )
            } else {
                service.startForeground(NOTIFICATION_CHANNEL_ID_INT, notification)
            }
            isForeground = true
            logger.i("tunnel_notification_manager", "Marking as foreground service.")
        } catch (e: Exception) {
            // Any failure, startForeground included, is logged and swallowed, so the caller's only
            // signal is isForeground staying false.
            logger.e("tunnel_notification_manager", "MUDEXP_00052: makeForeground() failed: Got $e", e)
        }
    }

    fun removeForeground() {
        if (!isForeground) return
        // Flag 1 is STOP_FOREGROUND_REMOVE, so the notification is removed along with the
        // foreground state.
        service.stopForeground(1)
        isForeground = false
    }
}
