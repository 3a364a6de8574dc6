/*
 * Receives triples of tunnel phase, snapshot config and route, and forwards each one to the public
 * IP controller; the triples have the shape that combineConnectionState builds.
 */
package net.welvilin.vpn.ng.ui_model

import kotlinx.coroutines.flow.FlowCollector
import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig
import net.welvilin.vpn.ng.tunnel.TunnelPhase
import net.welvilin.vpn.ng.tunnel.TunnelRouteInfo

internal class ConnectionRouteCollector(
    private val view: UiModelAppView,
) : FlowCollector<Triple<TunnelPhase, SerializableSnapshotConfig?, TunnelRouteInfo?>> {
    override suspend fun emit(value: Triple<TunnelPhase, SerializableSnapshotConfig?, TunnelRouteInfo?>) {
        // The triple is unpacked by position, in the order phase, config, route.
        view.publicIpController.connectionChanged(
            value.first,
            value.second,
            value.third,
        )
    }
}
