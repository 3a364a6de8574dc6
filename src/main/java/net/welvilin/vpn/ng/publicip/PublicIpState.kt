/*
 * Immutable snapshot of a public-IP check: last result and time, progress flags, and expected exit
 * comparison.
 */
package net.welvilin.vpn.ng.publicip

import net.welvilin.vpn.ng.tunnel.TunnelRouteInfo

/**
 * Every field defaults to null or false.
 */
data class PublicIpState(
    val result: PublicIpResult? = null,
    val checkedAtMillis: Long? = null,
    val checking: Boolean = false,
    val unavailable: Boolean = false,
    val expectedExit: TunnelRouteInfo? = null,
    val comparison: PublicIpExitComparison? = null,
)
