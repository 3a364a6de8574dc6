package net.welvilin.vpn.ng.ui_model

import kotlinx.coroutines.flow.first
import net.welvilin.vpn.ng.tunnel.TunnelPhase
import net.welvilin.vpn.ng.tunnel.TunnelStatus

// Waits until the tunnel is connected or no longer active.
internal suspend fun UiModelAppView.awaitConnectedStatus(): TunnelStatus =
    app.tunnelConnection.status.first {
        // An inactive tunnel also ends the wait, so callers must check phase.
        it.phase == TunnelPhase.CONNECTED || !it.isActive
    }
