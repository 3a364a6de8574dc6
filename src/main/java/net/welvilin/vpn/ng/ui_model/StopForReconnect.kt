/*
 * Switches the progress to SWITCHING and stops the running service before a reconnect, reporting a
 * stop-timeout message when it cannot or may not stop.
 */
package net.welvilin.vpn.ng.ui_model

import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.tunnel.ConnectionChangePhase
import net.welvilin.vpn.ng.tunnel.ConnectionChangeProgress
import net.welvilin.vpn.ng.tunnel.TunnelPhase

internal suspend fun stopForReconnect(
    view: UiModelAppView,
    shouldReconnect: Boolean,
): Pair<Boolean, String> {
    view._connectionProgress.value = ConnectionChangeProgress(phase = ConnectionChangePhase.SWITCHING)
    // With no running service there is nothing to stop, so this counts as success.
    if (!view.app.isWelvilinServiceRunning()) return true to ""
    if (!shouldReconnect || view.app.tunnelConnection.status.value.phase != TunnelPhase.CONNECTED) {
        return false to view.app.getString(R.string.workflow_stop_timeout)
    }
    if (view.stopConnection()) return true to ""
    return false to view.app.getString(R.string.workflow_stop_timeout)
}
