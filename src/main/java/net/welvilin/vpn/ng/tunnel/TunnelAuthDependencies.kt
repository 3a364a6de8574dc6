package net.welvilin.vpn.ng.tunnel

import okhttp3.OkHttpClient

import net.welvilin.vpn.ng.singleton.SingletonAppConfig

/**
 * Services handed to the tunnel's authentication flow by its caller.
 */
class TunnelAuthDependencies(
    val authenticate: (String, String) -> Int,
    val vpnConfig: () -> String?,
    val tcpEndpoints: List<Pair<String, Int>> =
        listOf("203.0.113.10" to 10009, "203.0.113.11" to 443)
            .map { (host, port) -> SingletonAppConfig.fixedAddress(host, port) },
    val bypassUrl: () -> String,
    val client: OkHttpClient? = null,
)
