/*
 * Bundles every native and backend call that the tunnel loops use as a function value, so
 * TunnelIoHandler can be built with any implementation, including a replaceable clock.
 */
package net.welvilin.vpn.ng.tunnel

internal class TunnelIoOperations(
    val nativeLock: Any,
    val probe: () -> ByteArray?,
    val select: (fd: Int) -> Int,
    val transmit: (data: ByteArray, len: Int) -> ByteArray?,
    val receive: () -> TunnelPacket?,
    val send: (packet: ByteArray) -> Unit,
    val checkFecHeader: (data: ByteArray, len: Int) -> Int,
    val fecHeaderSize: () -> Int,
    val isPeerPacket: (data: ByteArray, len: Int) -> Boolean,
    val decode: (engine: Int, data: ByteArray, len: Int) -> ByteArray?,
    val nanoTime: () -> Long = { System.nanoTime() },
)
