/*
 * Holds the addresses, DNS servers, domains and MTU that takeConfig assembles.
 */
package net.welvilin.vpn.ng.tunnel

internal data class OpenVpnTunConfig(
    val addresses: List<OpenVpnAddress>,
    val dns: List<String>,
    val domains: List<String>,
    val mtu: Int,
)
