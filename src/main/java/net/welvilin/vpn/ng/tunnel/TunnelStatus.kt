/*
 * Snapshot of a tunnel's state. canEdit and isActive depend only on phase, so CONNECTING and
 * DISCONNECTING are both active and not editable, while CONNECTED is active yet still editable.
 */
package net.welvilin.vpn.ng.tunnel

data class TunnelStatus(
    val phase: TunnelPhase = TunnelPhase.DISCONNECTED,
    val error: String? = null,
    val packetCapture: PacketCapture = PacketCapture.OFF,
    val recovery: TunnelRecovery = TunnelRecovery.RETRY,
    val route: TunnelRouteInfo? = null,
    val interrupted: Boolean = false,
    val openVpnProgress: OpenVpnProgress? = null,
) {
    val canEdit: Boolean
        get() = phase != TunnelPhase.CONNECTING && phase != TunnelPhase.DISCONNECTING

    val isActive: Boolean
        get() =
            phase == TunnelPhase.CONNECTING ||
                phase == TunnelPhase.CONNECTED ||
                phase == TunnelPhase.DISCONNECTING
}
