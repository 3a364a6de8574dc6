/*
 * Names the stages of automatic route preparation, ending READY or FAILED.
 */
package net.welvilin.vpn.ng.tunnel

enum class AutomaticRoutePhase {
    NOT_REQUIRED,
    WAITING,
    NEEDS_DESTINATION,
    MEASURING,
    SYNCING,
    CALCULATING,
    READY,
    FAILED,
}
