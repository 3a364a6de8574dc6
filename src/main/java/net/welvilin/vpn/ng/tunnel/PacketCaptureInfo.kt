package net.welvilin.vpn.ng.tunnel

/**
 * Snapshot of a capture, where two nativeStatus codes drive the limit-reached and failed flags.
 */
data class PacketCaptureInfo(
    val file: PacketCaptureFile? = null,
    val bytes: Long = 0L,
    val nativeStatus: Int = 0,
) {
    val limitReached get() = nativeStatus == 2
    val failed get() = nativeStatus == -1
}
