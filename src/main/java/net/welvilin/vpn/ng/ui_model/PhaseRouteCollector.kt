/*
 * Adapts a downstream collector of phase-and-route pairs so it can collect TunnelStatus values,
 * passing on only the phase and route of each status as a pair.
 */
package net.welvilin.vpn.ng.ui_model

import kotlinx.coroutines.flow.FlowCollector
import net.welvilin.vpn.ng.tunnel.TunnelPhase
import net.welvilin.vpn.ng.tunnel.TunnelRouteInfo
import net.welvilin.vpn.ng.tunnel.TunnelStatus

class PhaseRouteCollector(
    private val collector: FlowCollector<Pair<TunnelPhase, TunnelRouteInfo?>>,
) : FlowCollector<TunnelStatus> {
    override suspend fun emit(value: TunnelStatus) {
        collector.emit(value.phase to value.route)
    }
}
