/*
 * Holds a serializable free VPN server entry; isValid requires a positive vid, a non-blank
 * location and a dotted-quad IPv4 address.
 */
package net.welvilin.vpn.ng.serializable

import kotlinx.serialization.Serializable

@Serializable
data class FreeVpnServer(
    val vid: Int,
    val publicIp: String,
    val location: String,
) {
    val isValid: Boolean
        get() = vid > 0 && location.isNotBlank() && isIpv4Literal(publicIp)
}
