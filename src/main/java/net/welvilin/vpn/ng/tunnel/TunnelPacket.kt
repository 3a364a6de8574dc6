/*
 * Bundles raw packet bytes with the backend and session they belong to.
 */
package net.welvilin.vpn.ng.tunnel

data class TunnelPacket(
    val backend: TunnelBackend,
    val session: TunnelBackend.Session,
    val bytes: ByteArray,
)
