/*
 * Size and modification time that identify one capture recording on disk.
 */
package net.welvilin.vpn.ng.tunnel

data class PacketCaptureFile(
    val bytes: Long,
    val modifiedAt: Long,
)
