@file:JvmName("FreeVpnServerKt")

package net.welvilin.vpn.ng.serializable

// Dotted-quad check: four decimal parts of 1-3 digits, no leading zeros, each 0..255.
fun isIpv4Literal(value: String): Boolean {
    // Empty pieces are kept, so "1..2.3" and "1.2.3.4." fail.
    val segments = value.split('.')
    return segments.size == 4 && segments.all { segment ->
        segment.isNotEmpty() &&
            segment.length <= 3 &&
            segment.all { it in '0'..'9' } &&
            (segment.length == 1 || segment[0] != '0') &&
            segment.toIntOrNull().let { it != null && it in 0..255 }
    }
}
