/*
 * Records automatic-route progress for one snapshot config and answers, for the current config,
 * which phase applies, whether it is ready and which routes to use. State stored for any other
 * snapshot counts as not yet computed.
 */
package net.welvilin.vpn.ng.tunnel

import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig
import net.welvilin.vpn.ng.serializable.needsDestination
import net.welvilin.vpn.ng.serializable.requiresAutomaticRoutes

data class AutomaticRouteState(
    val snapshot: SerializableSnapshotConfig? = null,
    val phase: AutomaticRoutePhase = AutomaticRoutePhase.WAITING,
    val routes: AutomaticRoutes? = null,
    val checkedServers: Int = 0,
    val totalServers: Int = 0,
    val failure: RouteFailure = RouteFailure.ROUTE,
    val refreshOutcome: RouteRefreshOutcome = RouteRefreshOutcome.NONE,
) {
    fun phaseFor(current: SerializableSnapshotConfig?): AutomaticRoutePhase {
        if (current == null || !current.requiresAutomaticRoutes) return AutomaticRoutePhase.NOT_REQUIRED
        if (current.needsDestination) return AutomaticRoutePhase.NEEDS_DESTINATION
        // The stored phase applies only when current equals the stored snapshot; otherwise the
        // result is WAITING.
        return if (current == snapshot) phase else AutomaticRoutePhase.WAITING
    }

    fun isReadyFor(current: SerializableSnapshotConfig?): Boolean = when (phaseFor(current)) {
        AutomaticRoutePhase.NOT_REQUIRED -> true
        // READY alone is not enough; routes must also be present.
        AutomaticRoutePhase.READY -> routes != null
        else -> false
    }

    fun routesFor(current: SerializableSnapshotConfig): AutomaticRoutes? {
        // Unlike isReadyFor, this skips the requirement and destination checks in phaseFor.
        return if (current == snapshot && phase == AutomaticRoutePhase.READY) routes else null
    }
}
