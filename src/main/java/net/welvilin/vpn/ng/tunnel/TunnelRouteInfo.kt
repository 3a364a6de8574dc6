/*
 * Exit address, location and VPN mode recorded for a route; free-VPN defaults to false.
 */
package net.welvilin.vpn.ng.tunnel

import net.welvilin.vpn.ng.serializable.SerializableSnapshotVpnMode

data class TunnelRouteInfo(
    val exitAddress: String,
    val exitLocation: String,
    val vpnMode: SerializableSnapshotVpnMode,
    val isFreeVpn: Boolean = false,
)
