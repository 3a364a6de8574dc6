@file:JvmName("TunnelRouteInfoKt")

package net.welvilin.vpn.ng.tunnel

import net.welvilin.vpn.ng.MainTunnelServiceBackendHint
import net.welvilin.vpn.ng.serializable.SerializableSnapshotVpnMode

/**
 * A null host address becomes an empty string, never null.
 */
fun MainTunnelServiceBackendHint.routeInfo(vpnMode: SerializableSnapshotVpnMode): TunnelRouteInfo =
    TunnelRouteInfo(exitServerAddr.hostAddress.orEmpty(), exitServerLocation, vpnMode)
