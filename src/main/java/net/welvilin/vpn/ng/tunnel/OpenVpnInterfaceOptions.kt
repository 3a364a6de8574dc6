/*
 * Collects tunnel interface settings one call at a time, checking each value and throwing
 * IllegalArgumentException on bad input. takeConfig then turns the collected state into an
 * OpenVpnTunConfig and clears it for the next use. Only the latest address of each family is kept,
 * and DNS servers are filtered by the families that have an address.
 */
package net.welvilin.vpn.ng.tunnel

import java.net.InetAddress
import net.welvilin.vpn.ng.serializable.isIpv4Literal

internal class OpenVpnInterfaceOptions {
    private var ipv4: OpenVpnAddress? = null
    private var ipv6: OpenVpnAddress? = null
    /**
     * Linked sets keep servers and domains in the order they were added and drop duplicates.
     */
    private val dns = linkedSetOf<String>()
    private val domains = linkedSetOf<String>()
    private var mtu = 1500

    fun reset() {
        ipv4 = null
        ipv6 = null
        dns.clear()
        domains.clear()
        mtu = 1500
    }

    fun addAddress(address: String, prefix: Int) {
        if (':' in address) {
            require(isIpv6Literal(address) && prefix in 0..128)
            ipv6 = OpenVpnAddress(address, prefix)
        } else {
            require(isIpv4Literal(address) && prefix in 0..32)
            ipv4 = OpenVpnAddress(address, prefix)
        }
    }

    fun addDns(address: String) {
        require(isIpv4Literal(address) || isIpv6Literal(address))
        dns += address
    }

    fun addDomain(domain: String) {
        require(domain.length in 1..253)
        require(domain.matches(Regex("[a-zA-Z0-9.-]+")))
        domains += domain
    }

    fun setMtu(value: Int) {
        require(value in 576..65535)
        mtu = value
    }

    fun takeConfig(): OpenVpnTunConfig {
        val addresses = listOfNotNull(ipv4, ipv6)
        // Throws without resetting when no address was added, so the earlier state stays in place.
        require(addresses.isNotEmpty())
        // A server whose family has no address is dropped. For example, with only an IPv4 address,
        // an added IPv6 server leaves the list empty, and the IPv4 defaults are used.
        val selectedDns = dns.filter { value ->
            if (':' in value) ipv6 != null else ipv4 != null
        }
        val fallbackDns = when {
            selectedDns.isNotEmpty() -> selectedDns
            ipv4 != null -> listOf("1.1.1.1", "8.8.8.8")
            else -> listOf("2606:4700:4700::1111")
        }
        val config = OpenVpnTunConfig(
            addresses = addresses,
            dns = fallbackDns,
            domains = domains.toList(),
            mtu = mtu,
        )
        reset()
        return config
    }

    private fun isIpv6Literal(value: String): Boolean =
        ':' in value &&
            value.matches(Regex("[0-9a-fA-F:.]+")) &&
            runCatching { InetAddress.getByName(value).address.size == 16 }.getOrDefault(false)
}
