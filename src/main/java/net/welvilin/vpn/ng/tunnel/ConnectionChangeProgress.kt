/*
 * Pairs a connection change phase with an optional automatic route state.
 */
package net.welvilin.vpn.ng.tunnel

data class ConnectionChangeProgress(
    val phase: ConnectionChangePhase,
    val route: AutomaticRouteState? = null,
)
