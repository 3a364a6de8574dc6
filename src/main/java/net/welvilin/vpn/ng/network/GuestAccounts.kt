/*
 * Generates random 48-hex-digit guest keys and accepts guest conversion links only in one fixed
 * shape.
 */
package net.welvilin.vpn.ng.network

import java.security.SecureRandom

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

@JvmField
internal val guestKeyFormat = Regex("[0-9a-f]{48}")
@JvmField
internal val guestNameFormat = Regex("guest_[0-9a-f]{40}")

fun newGuestKey(): String {
    val bytes = ByteArray(24)
    SecureRandom().nextBytes(bytes)
    return buildString(48) {
        for (byte in bytes) {
            // Masks the signed byte to 0..255; without it, -1 would shift to an out-of-range index
            // instead of giving "ff".
            val value = byte.toInt() and 0xFF
            append("0123456789abcdef"[value ushr 4])
            append("0123456789abcdef"[value and 0xF])
        }
    }
}

/**
 * Returns the reparsed URL text only for an exact HTTPS endpoint with one 64-hex-digit token; null
 * or unparseable input gives null.
 */
fun validGuestConversionUrl(value: String?): String? {
    val url = value?.toHttpUrlOrNull() ?: return null
    return if (
        url.isHttps &&
        url.host == "vpnservice.example" &&
        url.port == 443 &&
        url.encodedPath == "/signup/guest/convert" &&
        url.username.isEmpty() &&
        url.password.isEmpty() &&
        url.fragment == null &&
        url.queryParameterNames == setOf("token") &&
        url.queryParameterValues("token").singleOrNull()?.matches(Regex("[0-9a-f]{64}")) == true
    ) {
        url.toString()
    } else {
        null
    }
}
