/*
 * Automatic route phase, with a count of checked items out of the total.
 */
package net.welvilin.vpn.ng.tunnel

data class RoutePreparationProgress(
    val phase: AutomaticRoutePhase,
    val checked: Int = 0,
    val total: Int = 0,
)
