/*
 * Bundles a nullable backend with an integer error code and nullable message.
 */
package net.welvilin.vpn.ng.tunnel

data class TunnelBackendManagerSelectBackendResult (
        val backend: TunnelBackend?,
        val errorCode: Int,
        val error: String?
)
