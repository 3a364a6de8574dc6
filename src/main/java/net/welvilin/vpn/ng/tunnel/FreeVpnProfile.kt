/*
 * Checks a downloaded OpenVPN client profile for a free VPN server against fixed rules and
 * rewrites it as normalized config text. prepareFreeVpnProfile decodes the bytes as UTF-8 and
 * walks them line by line. It copies inline certificate blocks verbatim, drops some directives,
 * checks the arguments of others and rejects anything unknown through invalidProfile. It then
 * appends fixed client settings, and every rejection reaches the caller as an IOException.
 */
package net.welvilin.vpn.ng.tunnel

import java.io.IOException
import net.welvilin.vpn.ng.serializable.FreeVpnServer

@Throws(IOException::class)
fun prepareFreeVpnProfile(
    bytes: ByteArray,
    server: FreeVpnServer,
): String {
    // The range 1..<10_000 rejects both empty input and input of 10,000 bytes or more, and NUL
    // bytes are rejected before any decoding.
    if (!server.isValid || bytes.size !in 1..<10_000 || bytes.any { it == 0.toByte() }) {
        invalidProfile()
    }
    val blocks = setOf("ca", "cert", "key", "tls-auth", "tls-crypt", "tls-crypt-v2", "extra-certs")
    val allowed = setOf(
        "client", "tls-client", "pull", "proto", "remote", "nobind", "persist-key", "persist-tun",
        "resolv-retry", "connect-retry", "connect-retry-max", "connect-timeout", "remote-cert-tls",
        "verify-x509-name", "peer-fingerprint", "cipher", "auth", "data-ciphers", "ncp-ciphers",
        "data-ciphers-fallback", "tls-version-min", "tls-version-max", "tls-cipher",
        "tls-ciphersuites", "key-direction", "reneg-sec", "hand-window", "ping", "ping-restart",
        "keepalive", "tun-mtu", "mssfix", "explicit-exit-notify", "mute-replay-warnings",
        "auth-nocache", "comp-lzo", "compress", "dhcp-option", "topology", "ifconfig",
        "ifconfig-ipv6", "route", "route-ipv6", "route-gateway", "redirect-gateway", "dev", "dev-type",
    )
    // Options that are silently dropped from the profile
    val forbidden = setOf("verb", "mute", "route-method", "route-delay", "block-outside-dns")
    val output = StringBuilder()
    var remote = false
    var tlsMin = false
    val seenBlocks = mutableSetOf<String>()
    var block: String? = null
    String(bytes, Charsets.UTF_8).lineSequence().forEach { raw ->
        val line = raw.trim()
        // This runs before the block handling, so it also covers certificate body lines. U+FFFD
        // shows up where the bytes were not valid UTF-8.
        if (line.any { it.isISOControl() && it != '\t' } || line.contains('\uFFFD') || line.endsWith("\\")) {
            invalidProfile()
        }
        if (block != null) {
            // Inside a block, only the exact matching close tag ends it, and any other line
            // starting with "<" is rejected, so blocks cannot nest.
            if (line == "</$block>") block = null else if (line.startsWith("<")) invalidProfile()
            output.appendLine(line); return@forEach
        }
        if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) return@forEach
        if (line.startsWith("<")) {
            val opened = line.removePrefix("<").removeSuffix(">")
            block = opened
            // The rebuilt tag must equal the line, so "<ca" fails even though it strips to "ca". A
            // false result from seenBlocks.add rejects a second "<ca>".
            if (line != "<$opened>" || opened !in blocks || !seenBlocks.add(opened)) invalidProfile()
            output.appendLine(line); return@forEach
        }
        // The line is trimmed and non-empty here, so first() always has a token.
        val tokens = line.split(Regex("\\s+"))
        val name = tokens.first()
        // The forbidden check comes before the allowed check, so these names are dropped instead
        // of rejected.
        if (name in forbidden) return@forEach
        if (name !in allowed) invalidProfile()
        when (name) {
            "remote" -> {
                val protocols = setOf("tcp", "tcp-client", "udp", "tcp4", "tcp4-client", "udp4")
                // For example, "remote <server.publicIp> 1194 udp" passes. A non-numeric port
                // becomes null, which is outside 1..65535 and is rejected.
                if (tokens.size !in 3..4 || tokens[1] != server.publicIp ||
                    tokens[2].toIntOrNull() !in 1..65535 ||
                    (tokens.size == 4 && tokens[3] !in protocols)
                ) invalidProfile()
                remote = true
            }
            "proto" -> {
                if (tokens.size != 2 || tokens[1] !in setOf("tcp", "tcp-client", "udp", "tcp4", "tcp4-client", "udp4")) {
                    invalidProfile()
                }
            }
            "dev", "dev-type" -> if (tokens != listOf(name, "tun")) invalidProfile()
            "tls-version-min" -> {
                if (tokens.size != 2 || tokens[1] !in setOf("1.2", "1.3")) invalidProfile()
                tlsMin = true
            }
            // Reject the "none" cipher/digest anywhere in the list
            "cipher", "data-ciphers", "ncp-ciphers", "data-ciphers-fallback", "auth" -> {
                // A value such as "AES-256-GCM:NONE" is rejected, because each colon-separated
                // entry is compared with "none" ignoring case.
                if (tokens.size != 2 || !tokens[1].matches(Regex("[a-zA-Z0-9:-]+")) ||
                    tokens[1].split(':').any { it.equals("none", true) }
                ) invalidProfile()
            }
            "tls-cipher", "tls-ciphersuites" -> {
                val value = tokens.getOrNull(1)
                if (tokens.size != 2 || value == null || !value.matches(Regex("[A-Za-z0-9_:+!*-]+"))) invalidProfile()
            }
            "comp-lzo" -> { output.appendLine("comp-lzo no"); return@forEach }
            "compress" -> {
                if (tokens.size > 2 || (tokens.size == 2 && tokens[1] !in setOf("stub", "stub-v2"))) invalidProfile()
            }
        }
        // The names listed here already had their arguments matched against strict patterns above,
        // so only the other directives get this quote and comment-character check.
        if (name !in setOf("data-ciphers-fallback", "dev", "auth", "tls-version-min", "proto", "cipher", "data-ciphers", "ncp-ciphers", "tls-cipher", "tls-ciphersuites", "compress", "remote", "dev-type")) {
            if (line.contains('\\') || line.contains('"') || line.contains('\'') ||
                line.contains(';') || line.contains('#')
            ) invalidProfile()
        }
        // replaceFirst renames only the leading directive, because the line starts with the name.
        output.appendLine(if (name == "ncp-ciphers") line.replaceFirst("ncp-ciphers", "data-ciphers") else line)
    }
    // The profile is rejected if a block is still open, if there is no remote line, or if any of
    // the ca, cert and key blocks is missing.
    if (block != null || !remote || !seenBlocks.containsAll(listOf("ca", "cert", "key"))) invalidProfile()
    return buildString {
        append(output)
        appendLine("client")
        appendLine("dev tun")
        // tls-version-min 1.2 is added only when the profile set no tls-version-min line of its
        // own.
        if (!tlsMin) appendLine("tls-version-min 1.2")
        appendLine("redirect-gateway def1")
        appendLine("ping 10")
        appendLine("ping-restart 30")
        appendLine("verb 2")
    }
}

/**
 * The Nothing return type lets each call end its branch, so the code after a failed check runs
 * only on valid input.
 */
private fun invalidProfile(): Nothing =
    throw IOException("Invalid or unsupported public VPN profile")
