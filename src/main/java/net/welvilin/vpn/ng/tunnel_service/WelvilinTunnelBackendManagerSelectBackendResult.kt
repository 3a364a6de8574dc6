/*
 * Holds selectBackend's outcome: backend or null, status code, error text.
 */
package net.welvilin.vpn.ng.tunnel_service

data class WelvilinTunnelBackendManagerSelectBackendResult(
    val backend: WelvilinTunnelBackend?,
    val errorCode: Int,
    val error: String?,
)
