package net.welvilin.vpn.ng.tunnel

internal fun AutomaticRoutePhase.isPreparing(): Boolean {
    return this == AutomaticRoutePhase.MEASURING ||
            this == AutomaticRoutePhase.SYNCING ||
            this == AutomaticRoutePhase.CALCULATING
}

/**
 * Relay sids are compared as sets, so order and duplicates are ignored; they only count when
 * multipath is on.
 */
internal fun AutomaticRoutes.hasSameServersAs(other: AutomaticRoutes, multipath: Boolean): Boolean {
    return primaryServer.sid == other.primaryServer.sid &&
            secondaryServer?.sid == other.secondaryServer?.sid &&
            (!multipath || multiPathRelaySids.toSet() == other.multiPathRelaySids.toSet())
}
