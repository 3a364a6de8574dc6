/*
 * Serializable network kinds, with OFFLINE and UNKNOWN alongside concrete connection types.
 */
package net.welvilin.vpn.ng.diagnostics

import kotlinx.serialization.Serializable

@Serializable
enum class JourneyNetwork {
    OFFLINE,
    WIFI,
    CELLULAR,
    ETHERNET,
    VPN,
    OTHER,
    UNKNOWN,
}
