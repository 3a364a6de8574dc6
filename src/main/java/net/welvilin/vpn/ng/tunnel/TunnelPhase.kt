/*
 * Lifecycle states a tunnel connection passes through, including failure.
 */
package net.welvilin.vpn.ng.tunnel

enum class TunnelPhase {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    FAILED
}
