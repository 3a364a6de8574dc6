/*
 * Classifies a fetched public address against the expected tunnel exit, and picks a name to show
 * for the observed exit.
 */
package net.welvilin.vpn.ng.publicip

import java.net.InetAddress
import net.welvilin.vpn.ng.serializable.SerializableSnapshotVpnMode
import net.welvilin.vpn.ng.tunnel.TunnelPhase
import net.welvilin.vpn.ng.tunnel.TunnelRouteInfo

enum class PublicIpExitComparison {
    MATCH,
    DIFFERENT,
    UNVERIFIABLE,
    APP_SCOPE,
    NOT_CONNECTED,
}

fun comparePublicIpExit(
    result: PublicIpResult,
    phase: TunnelPhase,
    route: TunnelRouteInfo?,
): PublicIpExitComparison {
    if (phase != TunnelPhase.CONNECTED) return PublicIpExitComparison.NOT_CONNECTED
    if (route?.vpnMode == SerializableSnapshotVpnMode.SERIALIZABLE_SNAPSHOT_VPN_MODE_PER_APP_VPN) {
        return PublicIpExitComparison.APP_SCOPE
    }
    // Bytes are compared, not text, so "2001:db8::1" and "2001:0db8:0:0:0:0:0:1" match; an IPv4
    // and an IPv6 address differ in length and give DIFFERENT.
    return if (
        route != null &&
        isIpLiteral(route.exitAddress) &&
        isIpLiteral(result.address)
    ) {
        if (
            InetAddress.getByName(route.exitAddress)
                .address
                .contentEquals(InetAddress.getByName(result.address).address)
        ) {
            PublicIpExitComparison.MATCH
        } else {
            PublicIpExitComparison.DIFFERENT
        }
    } else {
        PublicIpExitComparison.UNVERIFIABLE
    }
}

/**
 * Order: the lookup's location, then the expected exit location only on MATCH and not blank, then
 * the raw address; null without a result.
 */
fun PublicIpState.observedExitName(): String? {
    val result = result ?: return null
    return result.location
        ?: expectedExit?.exitLocation
            ?.takeIf { comparison == PublicIpExitComparison.MATCH && it.isNotBlank() }
        ?: result.address
}
