/*
 * A Quick Settings tile that shows the tunnel phase and toggles the connection. While it is
 * listening, the service stores itself in the companion instance so that other code can call
 * updateTile. A click disconnects if the service is running. Otherwise it connects directly when
 * it can, or opens the main activity. It then redraws the tile from the current tunnel status
 * value.
 */
package net.welvilin.vpn.ng.tunnel

import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

import band.mud.android.vpn.TunnelManager

import net.welvilin.vpn.ng.MainActivity
import net.welvilin.vpn.ng.MainApplication
import net.welvilin.vpn.ng.R

class WelvilinTileService : TileService() {

    override fun onStartListening() {
        super.onStartListening()
        instance = this
        updateTile()
    }

    override fun onStopListening() {
        super.onStopListening()
        // The identity check stops an older tile service from clearing a newer one that is
        // listening.
        if (instance === this) instance = null
    }

    override fun onClick() {
        super.onClick()
        val app = application as MainApplication
        val connected = app.isWelvilinServiceRunning()

        if (connected) {
            TunnelManager(app).disconnect(null)
        } else {
            // Connect directly only when VPN permission is granted and a retry is allowed; otherwise open the app
            if (VpnService.prepare(this) == null && app.tunnelConnection.status.value.recovery == TunnelRecovery.RETRY) {
                TunnelManager(app).connect(null)
            } else {
                // Opening the app covers two cases: VpnService.prepare returned a permission
                // intent, or recovery is not RETRY.
                val intent = Intent(this, MainActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                // From API 34 startActivityAndCollapse takes a PendingIntent, and the Intent
                // overload is deprecated.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    val pi = PendingIntent.getActivity(
                            this, 0, intent,
                            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    )
                    startActivityAndCollapse(pi)
                } else {
                    @Suppress("DEPRECATION")
                    startActivityAndCollapse(intent)
                }
            }
        }

        // Redraws at once using whatever phase the status holds right after the request.
        updateTile()
    }

    fun updateTile() {
        // qsTile can be null, and in that case nothing is drawn.
        val tile = qsTile ?: return
        val app = application as MainApplication
        val status = app.tunnelConnection.status.value
        tile.state = when (status.phase) {
            TunnelPhase.CONNECTED -> Tile.STATE_ACTIVE
            // The unavailable state greys out the tile while a disconnect is in progress.
            TunnelPhase.DISCONNECTING -> Tile.STATE_UNAVAILABLE
            else -> Tile.STATE_INACTIVE
        }
        // Tile subtitles exist only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tile.subtitle = getString(
                    when (status.phase) {
                        TunnelPhase.CONNECTED -> R.string.connected
                        TunnelPhase.DISCONNECTING -> R.string.disconnecting
                        TunnelPhase.CONNECTING -> R.string.connection_connecting
                        TunnelPhase.FAILED -> R.string.connection_failed
                        TunnelPhase.DISCONNECTED -> R.string.disconnected
                    }
            )
        }
        tile.updateTile()
    }

    companion object {
        var instance: WelvilinTileService? = null
    }
}
