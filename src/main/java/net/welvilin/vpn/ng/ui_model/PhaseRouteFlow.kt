/*
 * Exposes a TunnelStatus flow as a flow of phase-and-route pairs; the source is collected only
 * when this flow is, and each item is mapped through PhaseRouteCollector.
 */
package net.welvilin.vpn.ng.ui_model

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import net.welvilin.vpn.ng.tunnel.TunnelPhase
import net.welvilin.vpn.ng.tunnel.TunnelRouteInfo
import net.welvilin.vpn.ng.tunnel.TunnelStatus

class PhaseRouteFlow(
    private val source: Flow<TunnelStatus>,
) : Flow<Pair<TunnelPhase, TunnelRouteInfo?>> {
    override suspend fun collect(collector: FlowCollector<Pair<TunnelPhase, TunnelRouteInfo?>>) {
        source.collect(PhaseRouteCollector(collector))
    }
}
