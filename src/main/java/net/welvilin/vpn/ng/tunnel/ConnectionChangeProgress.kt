package net.welvilin.vpn.ng.tunnel

/**
 * route defaults to null, so a progress value can carry only its phase.
 */
internal data class ConnectionChangeProgress(
    val phase: ConnectionChangePhase,
    val route: AutomaticRouteState? = null,
)
