/*
 * Validates and classifies the lookup reply: it needs status 200 and a literal IP address, and the
 * lookup fields choose the route.
 */
@file:JvmName("PublicIpApiKt")

package net.welvilin.vpn.ng.publicip

import java.io.IOException
import java.net.InetAddress

import kotlinx.serialization.json.Json

internal fun parsePublicIpResponse(body: String): PublicIpResult {
    val decoded = Json { ignoreUnknownKeys = true }
        .decodeFromString<PublicIpResponse>(body)
    if (decoded.status != 200 || !isIpLiteral(decoded.address)) {
        throw IOException("Invalid IP response")
    }
    // Without a lookup status, a reported location alone marks the WELVILIN route.
    val route = when {
        // Anything else is UNKNOWN, such as lookupStatus "ok" with isWelvilin null, or
        // lookupStatus "error".
        decoded.lookupStatus == "ok" && decoded.isWelvilin == true -> PublicIpRoute.WELVILIN
        decoded.lookupStatus == "ok" && decoded.isWelvilin == false -> PublicIpRoute.OTHER
        decoded.lookupStatus == null && !decoded.location.isNullOrBlank() -> {
            PublicIpRoute.WELVILIN
        }
        else -> PublicIpRoute.UNKNOWN
    }
    return PublicIpResult(
        address = decoded.address,
        route = route,
        location = decoded.location.takeIf {
            // A location is kept only for a WELVILIN route.
            route == PublicIpRoute.WELVILIN && !it.isNullOrBlank()
        }
    )
}

internal fun isIpLiteral(address: String): Boolean {
    if (address.length !in 2..45) return false
    if (':' in address) {
        // Only hex digits, colons and dots reach InetAddress, so "fe80::1%wlan0" is refused.
        return address.all { it in '0'..'9' || it.lowercaseChar() in 'a'..'f' || it == ':' || it == '.' } &&
            runCatching { InetAddress.getByName(address); true }.getOrDefault(false)
    }
    val segments = address.split('.')
    return segments.size == 4 && segments.all { segment ->
        segment.isNotEmpty() &&
            segment.length <= 3 &&
            segment.all { it in '0'..'9' } &&
            segment.toIntOrNull()?.let { it in 0..255 } == true
    }
}
