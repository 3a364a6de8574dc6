/*
 * Sends and receives length-prefixed frames over a TCP socket. Each frame has a marker byte 86, a
 * second header byte, a little-endian 16-bit length, then 1 to 32768 payload bytes. write is
 * synchronized, so concurrent senders cannot interleave frames. read returns null when no frame
 * starts within the socket timeout; once a frame starts, it must arrive fully within
 * frameTimeoutMillis.
 */
package net.welvilin.vpn.ng.tunnel

import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.net.SocketTimeoutException

class TcpTunnelFrames(
    private val socket: Socket,
    private val frameTimeoutMillis: Long = 5_000
) {
    private val input: InputStream = socket.getInputStream()
    private val output: OutputStream = socket.getOutputStream()

    init {
        // Capping at one second makes an idle read return null at least that often. readFully
        // keeps retrying these short timeouts until its frame deadline.
        socket.soTimeout = minOf(1_000L, frameTimeoutMillis).toInt()
    }

    @Synchronized
    fun write(payload: ByteArray) {
        require(payload.size in 1..32_768)
        val frame = ByteArray(payload.size + 4)
        // Byte 1 stays zero. A 300-byte payload gives length bytes 44 and 1.
        frame[0] = 86.toByte()
        frame[2] = payload.size.toByte()
        frame[3] = (payload.size ushr 8).toByte()
        payload.copyInto(frame, 4)
        output.write(frame)
    }

    fun read(): ByteArray? {
        val version = try {
            input.read()
        } catch (e: SocketTimeoutException) {
            return null
        }
        if (version < 0) throw EOFException("Tunnel peer closed the socket")
        if (version != 86) throw IOException("Invalid tunnel frame")
        val deadline = System.nanoTime() + frameTimeoutMillis * 1_000_000L
        val header = ByteArray(3)
        readFully(header, deadline)
        // Header byte 0, the frame's second byte, is not checked here.
        val payloadLength = (header[1].toInt() and 0xff) or
            ((header[2].toInt() and 0xff) shl 8)
        if (payloadLength !in 1..32_768) {
            throw IOException("Invalid tunnel frame length: $payloadLength")
        }
        return ByteArray(payloadLength).also { readFully(it, deadline) }
    }

    private fun readFully(buffer: ByteArray, deadline: Long) {
        var offset = 0
        while (offset < buffer.size) {
            if (System.nanoTime() >= deadline) {
                throw SocketTimeoutException("Incomplete tunnel frame")
            }
            try {
                val read = input.read(buffer, offset, buffer.size - offset)
                if (read < 0) throw EOFException("Incomplete tunnel frame")
                offset += read
            } catch (e: SocketTimeoutException) {
                // Keep waiting for the rest of the frame until the deadline.
            }
        }
    }
}
