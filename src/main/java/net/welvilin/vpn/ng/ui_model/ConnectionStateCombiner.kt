/*
 * Merges a phase-and-route pair with the current snapshot config into one triple, placing the
 * config between the phase and the route.
 */
package net.welvilin.vpn.ng.ui_model

import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig
import net.welvilin.vpn.ng.tunnel.TunnelPhase
import net.welvilin.vpn.ng.tunnel.TunnelRouteInfo

internal fun combineConnectionState(
    statusRoute: Pair<TunnelPhase, TunnelRouteInfo?>,
    config: SerializableSnapshotConfig?,
): Triple<TunnelPhase, SerializableSnapshotConfig?, TunnelRouteInfo?> =
    Triple(statusRoute.first, config, statusRoute.second)
