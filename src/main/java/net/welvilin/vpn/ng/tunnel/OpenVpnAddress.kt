package net.welvilin.vpn.ng.tunnel

/**
 * One interface address with its prefix length, e.g. 10.8.0.2/24.
 */
internal data class OpenVpnAddress(
    val address: String,
    val prefix: Int,
)
