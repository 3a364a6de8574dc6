/*
 * Derives a TunnelRouteInfo from a backend hint and VPN mode, taking the exit server's IP text and
 * location from the hint.
 */
@file:JvmName("TunnelRouteInfoKt")

package net.welvilin.vpn.ng.tunnel

import net.welvilin.vpn.ng.MainTunnelServiceBackendHint
import net.welvilin.vpn.ng.serializable.SerializableSnapshotVpnMode

fun MainTunnelServiceBackendHint.routeInfo(vpnMode: SerializableSnapshotVpnMode): TunnelRouteInfo =
    TunnelRouteInfo(
        exitAddress = exitServerAddr.hostAddress.orEmpty(),
        exitLocation = exitServerLocation,
        vpnMode = vpnMode,
    )
