package net.welvilin.vpn.ng.tunnel_service

import android.os.ParcelFileDescriptor

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.util.Arrays

import net.welvilin.vpn.ng.JniWrapper
import net.welvilin.vpn.ng.MainTunnelService
import net.welvilin.vpn.ng.MainTunnelServiceBackendHint
import net.welvilin.vpn.ng.WelvilinTunnelServerProtocol
import net.welvilin.vpn.ng.singleton.WelvilinSingletonLogger

/**
 * Tunnel backend connection.
 */
class WelvilinTunnelBackend(
    private val mainTunnelService: MainTunnelService,
    val type: WelvilinTunnelBackendType,
    val protocol: WelvilinTunnelServerProtocol,
    val addr: InetAddress,
    val port: Int,
    private val backendHint: MainTunnelServiceBackendHint,
) {
    // TCP
    private var tcpSocket: Socket? = null
    private var tcpInputStream: DataInputStream? = null
    private var tcpOutputStream: DataOutputStream? = null
    /// When `true`, the backend connection requires reconnection.
    var tcpNeedReconnect = false

    // UDP
    private var udpSocket: DatagramSocket? = null
    /**
     * Fixed at construction from the port; it adds the client header and a triple send in udpSend,
     * and header stripping in udpRecv.
     */
    private var simpleFecEnabled = false

    // Other state
    /// Backend connection file descriptor.
    var fd: Int = -1
    /**
     * Holds the descriptor behind fd; close() must release it, and connect() relies on it being
     * null to fetch a fresh one.
     */
    private var parcelFd: ParcelFileDescriptor? = null

    /// Logger instance.
    private var logger: WelvilinSingletonLogger = WelvilinSingletonLogger.getInstance()
    private var jni: JniWrapper = JniWrapper.getInstance()

    /**
     * FEC is started before connect(), and a connect failure propagates out of the constructor.
     */
    init {
        // Simple FEC is used on port 10023.
        if (port == 10023) {
            simpleFecEnabled = true
            jni.simpleFecStart()
        }

        try {
            connect()
        } catch (e: Exception) {
            try {
                close()
            } catch (closeError: IOException) {
                // The original failure is the one reported.
            }
            throw e
        }
    }

    /**
     * Converts an integer to a 2-byte little-endian byte array.
     *
     * @param i Integer value to convert.
     * @return 2-byte little-endian byte array.
     */
    private fun intToLittleEndianByteArray2(i: Int): ByteArray {
        // Only the low 16 bits are kept, for example 0x1234 becomes [0x34, 0x12].
        val result = ByteArray(2)

        result[0] = (i and 0x000000FF).toByte()
        result[1] = ((i and 0x0000FF00) ushr 8).toByte()

        return result
    }

    /**
     * Converts an integer to a 4-byte little-endian byte array.
     *
     * @param i Integer value to convert.
     * @return 4-byte little-endian byte array.
     */
    private fun intToLittleEndianByteArray4(i: Int): ByteArray {
        val result = ByteArray(4)

        result[0] = (i and 0x000000FF).toByte()
        result[1] = ((i and 0x0000FF00) ushr 8).toByte()
        result[2] = ((i and 0x00FF0000) ushr 16).toByte()
        // -0x1000000 is the mask 0xFF000000 written as a signed Int.
        result[3] = ((i and -0x1000000) ushr 24).toByte()

        return result
    }

    /**
     * Converts an integer to a 2-byte big-endian byte array.
     *
     * @param i Integer value to convert.
     * @return 2-byte big-endian byte array.
     */
    private fun intToBigEndianByteArray2(i: Int): ByteArray {
        val result = ByteArray(2)

        result[0] = ((i shr 8) and 0xFF).toByte()
        result[1] = (i and 0xFF).toByte()

        return result
    }

    /**
     * Converts an integer to a 4-byte big-endian byte array.
     *
     * @param i Integer value to convert.
     * @return 4-byte big-endian byte array.
     */
    private fun intToBigEndianByteArray4(i: Int): ByteArray {
        val result = ByteArray(4)

        // Most significant byte first, for example 1 becomes [0, 0, 0, 1].
        result[0] = ((i shr 24) and 0xFF).toByte()
        result[1] = ((i shr 16) and 0xFF).toByte()
        result[2] = ((i shr 8) and 0xFF).toByte()
        result[3] = (i and 0xFF).toByte()

        return result
    }

    /**
     * Create connection to the server entry point.
     */
    @Throws(IOException::class)
    fun connect() {
        if (protocol.isTcp()) {
            val socket = Socket()
            try {
                // Binding creates the underlying socket so protect() has a descriptor to exempt from
                // the VPN before any traffic leaves.
                socket.bind(InetSocketAddress(0))
                if (!mainTunnelService.protect(socket)) throw IOException("Could not protect backend socket.")
                // Gives up after 10 s with an exception.
                socket.connect(InetSocketAddress(addr, port), 10000)
                // Disables Nagle so small tunnel frames go out without delay.
                socket.tcpNoDelay = true
            } catch (e: Exception) {
                socket.close()
                throw e
            }

            tcpSocket = socket
            tcpInputStream = DataInputStream(socket.getInputStream())
            tcpOutputStream = DataOutputStream(socket.getOutputStream())
            tcpNeedReconnect = false

            // If we need to send the backend type, do it.
            if (type == WelvilinTunnelBackendType.CT_MUDWFP) {
                // The header is 12 bytes: a 4-byte little-endian marker, the 4-byte IPv4 exit
                // address, then two 2-byte little-endian values.
                val serverAddrBytes = backendHint.exitServerAddr.address

                // Only IPv4 fits the header; a 16-byte IPv6 address aborts with IOException after
                // the socket is already connected.
                if (serverAddrBytes.size != 4) {
                    throw IOException("Unexpected server address length.")
                }

                tcpWrite(intToLittleEndianByteArray4(-1095778641))
                tcpWrite(serverAddrBytes)
                tcpWrite(intToLittleEndianByteArray2(10008))
                tcpWrite(intToLittleEndianByteArray2(0))
            }

            // The descriptor is taken after the header is written, so it always refers to the
            // current socket.
            fd = getFileDescriptor()
            logger.i(
                "tunnel_backend",
                "backend: Connected to ${addr}:$port via TCP (type ${type.typeString} fd $fd)"
            )
        } else {
            // A new DatagramSocket already has a descriptor, so it is protected before connect()
            // fixes its route and source address.
            val socket = DatagramSocket()
            if (!mainTunnelService.protect(socket)) {
                socket.close()
                throw IOException("Could not protect backend socket.")
            }
            socket.connect(addr, port)

            udpSocket = socket
            fd = getFileDescriptor()
            logger.i(
                "tunnel_backend",
                "backend: Connected to ${addr}:$port via UDP (type ${type.typeString} fd $fd)"
            )
        }
    }

    /**
     * Close the backend connection.
     */
    @Throws(IOException::class)
    fun close() {
        // finally resets every field even if a close throws, so a later connect() starts from an
        // empty state with fd -1.
        try {
            tcpSocket?.close()
            tcpInputStream?.close()
            tcpOutputStream?.close()
            udpSocket?.close()
            parcelFd?.close()
        } finally {
            tcpSocket = null
            tcpInputStream = null
            tcpOutputStream = null
            udpSocket = null
            parcelFd = null
            fd = -1
        }
    }

    /**
     * Close and connect again the backend.
     *
     * @return `true` if successful, false otherwise.
     */
    fun closeAndConnect(): Boolean {
        try {
            // Errors from close() are caught here too and also report false.
            close()
            connect()
        } catch (e: Exception) {
            logger.w(
                "tunnel_backend",
                "MUDEXP_00092: Failed to reconnect: $e"
            )
            return false
        }

        return true
    }

    /**
     * Returns file descriptor for a connection.
     *
     * @return File descriptor, or -1 if not available.
     */
    private fun getFileDescriptor(): Int {
        // ParcelFileDescriptor.fromSocket returns a duplicate descriptor, so fd differs from the
        // socket's own number; it is cached until close().
        try {
            var result = parcelFd

            if (result === null) {
                result = if (protocol.isTcp()) {
                    if (tcpSocket != null) ParcelFileDescriptor.fromSocket(tcpSocket!!) else null
                } else {
                    if (udpSocket != null) ParcelFileDescriptor.fromDatagramSocket(udpSocket!!) else null
                }

                parcelFd = result
            }

            // -1 when no socket exists for the protocol.
            return result?.fd ?: -1
        } catch (e: Exception) {
            logger.w(
                "tunnel_backend",
                "MUDEXP_00093: Failed to get the fd: $e"
            )
        }

        return -1
    }

    /**
     * Write data to the TCP output stream.
     *
     * @param data Data to write.
     */
    @Throws(IOException::class)
    fun tcpWrite(data: ByteArray) {
        val localOutputStream = tcpOutputStream
            ?: throw IOException("TCP output stream is not available.")

        localOutputStream.write(data)
    }

    /**
     * Write data to the TCP output stream.
     *
     * @param data Data to write.
     */
    @Throws(IOException::class)
    fun tcpWrite(data: ByteArray, offset: Int, length: Int) {
        val localOutputStream = tcpOutputStream
            ?: throw IOException("TCP output stream is not available.")

        localOutputStream.write(data, offset, length)
    }

    /**
     * Reads exactly `length` bytes into a buffer from the TCP input stream.
     *
     * @param data Buffer to read into.
     */
    @Throws(IOException::class)
    fun tcpReadFully(data: ByteArray, offset: Int, length: Int) {
        val localInputStream = tcpInputStream
            ?: throw IOException("TCP input stream is not available.")

        // Blocks until length bytes arrive; throws EOFException if the stream ends first.
        localInputStream.readFully(data, offset, length)
    }

    /**
     * Merges two byte arrays into a single byte array.
     *
     * @param array1 First byte array.
     * @param array2 Second byte array.
     * @return Merged byte array.
     */
    private fun mergeByteArray(array1: ByteArray, array2: ByteArray): ByteArray {
        val array1Size = array1.size
        // copyOf zero-pads to the combined length, and the copy below fills that tail.
        val result = Arrays.copyOf(array1, array1Size + array2.size)

        System.arraycopy(array2, 0, result, array1Size, array2.size)

        return result
    }

    /**
     * Merges a byte array and a segment of a second byte array into a single byte array.
     *
     * @param array1 First byte array.
     * @param array2 Second byte array.
     * @param size Second byte array segment size.
     * @return Merged byte array.
     */
    private fun mergeByteArray2(array1: ByteArray, array2: ByteArray, size: Int): ByteArray {
        val array1Size = array1.size
        val result = Arrays.copyOf(array1, array1Size + size)

        // size must not exceed array2.size, or arraycopy throws.
        System.arraycopy(array2, 0, result, array1Size, size)

        return result
    }

    /**
     * Send a UDP packet to the server.
     *
     * @param buf Data to send.
     * @param buflen Data size to send.
     */
    @Throws(IOException::class)
    fun udpSend(buf: ByteArray, buflen: Int) {
        // TCP backends ignore this call; their data goes through tcpWrite.
        if (protocol.isTcp()) {
            return
        }

        val localUdpSocket = udpSocket
            ?: throw IOException("UDP socket is not available.")

        when (type) {
            WelvilinTunnelBackendType.NORMAL -> {
                val packet = if (simpleFecEnabled) {
                    // Only the first buflen bytes of buf follow the FEC client header.
                    val merged = mergeByteArray2(jni.simpleFecGetClientHeader(), buf, buflen)
                    DatagramPacket(
                        merged,
                        merged.size,
                        addr,
                        port
                    )
                } else {
                    DatagramPacket(buf, buflen, addr, port)
                }

                // The same packet object is sent three times.
                if (simpleFecEnabled) {
                    // With simple FEC enabled, send the packet three times.
                    for (i in 0 until 3) {
                        localUdpSocket.send(packet)
                    }
                } else {
                    localUdpSocket.send(packet)
                }
            }

            WelvilinTunnelBackendType.MUDURD -> {
                // Prefix (1) + destination IPv4 address + port + data.
                val familyBytes = intToBigEndianByteArray4(1)
                val addrBytes = backendHint.exitServerAddr.address
                val portBytes = intToBigEndianByteArray2(10008)

                // A non-IPv4 exit address drops the packet with a warning instead of throwing.
                if (addrBytes.size != 4) {
                    logger.w(
                        "tunnel_backend",
                        "MUDEXP_00094: Unexpected destination IP length"
                    )
                    return
                }

                // The exit address in this header differs from the datagram's own target
                // addr:port.
                val packet = mergeByteArray(mergeByteArray(familyBytes, addrBytes), portBytes)
                val finalPacket = mergeByteArray2(packet, buf, buflen)

                localUdpSocket.send(
                    DatagramPacket(finalPacket, finalPacket.size, addr, port)
                )
            }

            WelvilinTunnelBackendType.CT_MUDWFP -> {
                logger.w(
                    "tunnel_backend",
                    "MUDEXP_00095: Wrong CT_MUDWFP backend type for UDP send."
                )
            }

            else -> {
                logger.w(
                    "tunnel_backend",
                    "MUDEXP_00096: Unknown backend type ($type) for UDP send."
                )
            }
        }
    }

    /**
     * Receive a UDP packet from the server.
     *
     * @return DatagramPacket received from the server,
     * or `null` if unavailable/invalid.
     */
    @Throws(IOException::class)
    fun udpRecv(): DatagramPacket? {
        if (protocol.isTcp()) {
            return null
        }

        val localUdpSocket = udpSocket
            ?: throw IOException("UDP socket is not available.")

        // A new 32768-byte buffer per call keeps returned packets from sharing storage; longer
        // datagrams are truncated by receive().
        val packet = ByteBuffer.allocate(32768)
        val datagram = DatagramPacket(packet.array(), packet.capacity())

        localUdpSocket.receive(datagram)
        if (datagram.length <= 0) {
            return null
        }

        if (simpleFecEnabled) {
            // -1 means the server header was not recognised; such packets fall through to the
            // final null.
            val socketIndex = jni.simpleFecCheckServerHeader(datagram.data, datagram.length)
            if (socketIndex != -1) {
                val giveAwaySize = jni.simpleFecGetHeaderSize()
                // At least one payload byte must remain after the header.
                if (giveAwaySize >= datagram.length) {
                    logger.w(
                        "tunnel_backend",
                        "FEC header size (" + giveAwaySize + ") is >= packet length (" + datagram.length + ")"
                    )

                    return null
                }

                // The copy drops the FEC header and keeps the sender's address and port.
                val extractedPacket =
                    Arrays.copyOfRange(datagram.data, giveAwaySize, datagram.length)

                return DatagramPacket(
                    extractedPacket,
                    extractedPacket.size,
                    datagram.address,
                    datagram.port
                )
            }
        } else {
            return datagram
        }

        return null
    }

    /**
     * Mark the backend connection to be reconnected.
     */
    fun markReconnect() {
        // UDP has no reconnect flag, so this is a no-op there.
        if (protocol.isTcp()) {
            tcpNeedReconnect = true
        }
    }
}
