package net.welvilin.vpn.ng.tunnel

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

import net.welvilin.vpn.ng.JniWrapper
import net.welvilin.vpn.ng.MainTunnelService
import net.welvilin.vpn.ng.MainTunnelServiceBackendHint
import net.welvilin.vpn.ng.WelvilinTunnelServerProtocol
import net.welvilin.vpn.ng.singleton.SingletonLogger

/**
 * Constructing this class opens the connection at once, so any connect failure is thrown from the
 * constructor.
 */
class TunnelBackend(mainTunnelService: MainTunnelService, type: TunnelBackendType,
                    protocol: WelvilinTunnelServerProtocol, addr: InetAddress, port: Int,
                    backendHint: MainTunnelServiceBackendHint) {
    private var jni: JniWrapper
    private var logger: SingletonLogger
    private val mainTunnelService : MainTunnelService
    private val backendHint: MainTunnelServiceBackendHint

    private var parcelFd: ParcelFileDescriptor?

    public val type: TunnelBackendType
    public val protocol: WelvilinTunnelServerProtocol
    public val addr: InetAddress
    public val port: Int
    public var tcpNeedReconnect: Boolean

    public var fd: Int
    private var simpleFecEnabled: Boolean

    //
    // Private fields
    //
    private var tcpSocket: Socket? = null
    private var tcpInputStream: DataInputStream? = null
    private var tcpOutputStream : DataOutputStream? = null
    private var udpSocket: DatagramSocket? = null

    // Constructor
    init {
        this.jni = JniWrapper.getInstance()
        this.logger = SingletonLogger.getInstance()

        this.mainTunnelService = mainTunnelService
        this.parcelFd = null
        this.type = type
        this.protocol= protocol
        this.addr = addr
        this.port = port
        this.tcpNeedReconnect = false
        this.backendHint = backendHint

        this.fd = -1

        this.simpleFecEnabled = false
        // The simple FEC path (extra header on send, header check on receive) is switched on only
        // for this port and stays fixed for the object's life.
        if (this.port == 10023) {
            this.simpleFecEnabled = true
            this.jni.simpleFecStart()
        }

        this.connect()
    }

    /**
     * Example: 10008 (0x2718) gives [0x18, 0x27]. Bits above 16 are dropped.
     */
    private fun intToLittleEndianByteArray2(i: Int): ByteArray {
        val res = ByteArray(2)
        res[0] = (i and 0xFF).toByte()
        res[1] = (i and 0xFF00 ushr 8).toByte()
        return res
    }

    private fun intToLittleEndianByteArray4(i: Int): ByteArray {
        val res = ByteArray(4)
        res[0] = (i and 0xFF).toByte()
        res[1] = (i and 0xFF00 ushr 8).toByte()
        res[2] = (i and 0xFF0000 ushr 16).toByte()
        res[3] = (i and -0x1000000 ushr 24).toByte()
        return res
    }

    /**
     * Example: 10008 (0x2718) gives [0x27, 0x18].
     */
    private fun intToBigEndianByteArray2(i: Int): ByteArray {
        val res = ByteArray(2)
        res[0] = (i shr 8 and 0xFF).toByte()
        res[1] = (i and 0xFF).toByte()
        return res
    }

    /**
     * Example: 1 gives [0x00, 0x00, 0x00, 0x01].
     */
    private fun intToBigEndianByteArray4(i: Int): ByteArray {
        val res = ByteArray(4)
        res[0] = (i shr 24 and 0xFF).toByte()
        res[1] = (i shr 16 and 0xFF).toByte()
        res[2] = (i shr 8 and 0xFF).toByte()
        res[3] = (i and 0xFF).toByte()
        return res
    }


    //
    // Public methods
    //
    public fun connect() {
        if (this.protocol.isTcp()) {
            val socket = Socket()
            socket.bind(InetSocketAddress(0))
            // Protecting before connect keeps the handshake from being routed back into the VPN
            // tunnel.
            this.mainTunnelService.protect(socket)
            socket.connect(InetSocketAddress(this.addr, this.port), 10000)
            socket.tcpNoDelay = true
            this.tcpSocket = socket
            this.tcpInputStream = DataInputStream(socket.getInputStream())
            this.tcpOutputStream = DataOutputStream(socket.getOutputStream())
            this.tcpNeedReconnect = false

            // This preamble goes out before anything else on the stream: a 4-byte little-endian
            // constant, the IPv4 exit address, then two 2-byte little-endian values.
            if (this.type == TunnelBackendType.CT_MUDWFP) {
                val ipaddr = this.backendHint.exitServerAddr.address
                // Only a 4-byte IPv4 address fits the preamble, so an IPv6 exit address fails the
                // connect.
                if (ipaddr.size != 4) {
                    throw IOException("Unexpected server address length.")
                }

                this.tcpWrite(intToLittleEndianByteArray4(-0x41504151))
                this.tcpWrite(ipaddr)
                this.tcpWrite(intToLittleEndianByteArray2(10008))
                this.tcpWrite(intToLittleEndianByteArray2(0))
            }

            this.fd = this.getFileDescriptor()
            this.logger.i("tunnel_backend", "backend: Connected to ${this.addr}:${this.port} via TCP (type ${this.type.typeString} fd ${this.fd})")
        } else {
            val socket = DatagramSocket()
            socket.connect(this.addr, this.port)
            this.mainTunnelService.protect(socket)
            this.udpSocket = socket

            this.fd = this.getFileDescriptor()
            this.logger.i("tunnel_backend", "backend: Connected to ${this.addr}:${this.port} via UDP (type ${this.type.typeString} fd ${this.fd})")
        }
    }

    public fun close() {
        try {
            // The finally block always resets every handle and sets fd to -1, even when a close
            // throws, so the object never keeps stale sockets.
            this.tcpSocket?.close()
            this.tcpInputStream?.close()
            this.tcpOutputStream?.close()
            this.udpSocket?.close()
            this.parcelFd?.close()
        } finally {
            this.tcpSocket = null
            this.tcpInputStream = null
            this.tcpOutputStream = null
            this.udpSocket = null
            this.parcelFd = null

            this.fd = -1
        }
    }

    /**
     * Returns false rather than throwing. After a failure, the backend may be left closed with fd
     * -1.
     */
    public fun closeAndConnect(): Boolean {
        return try {
            this.close()
            this.connect()
            true
        } catch (e: Exception) {
            this.logger.w("tunnel_backend", "MUDEXP_00092: Failed to reconnect: $e")
            false
        }
    }

    /**
     * ParcelFileDescriptor is cached. Returns -1 when no socket matches the protocol or the
     * descriptor can't be obtained.
     */
    private fun getFileDescriptor(): Int {
        return try {
            if (this.parcelFd == null) {
                this.parcelFd =
                        if (this.protocol.isTcp())
                            this.tcpSocket?.let { ParcelFileDescriptor.fromSocket(it) }
                        else
                            this.udpSocket?.let { ParcelFileDescriptor.fromDatagramSocket(it) }
            }

            this.parcelFd?.fd ?: -1
        } catch (e: Exception) {
            this.logger.w("tunnel_backend", "MUDEXP_00093: Failed to get the fd: $e")
            -1
        }

    }

    public fun tcpWrite(data: ByteArray) {
        // A missing stream is reported as IOException, the same type as a socket failure, so
        // callers handle both in one place.
        this.tcpOutputStream?.write(data) ?: throw IOException("TCP output stream is not available.")
    }

    public fun tcpWrite(data: ByteArray, offset: Int, length: Int) {
        this.tcpOutputStream?.write(data, offset, length) ?: throw IOException("TCP output stream is not available.")
    }

    public fun tcpReadFully(data: ByteArray, offset: Int, length: Int) {
        this.tcpInputStream?.readFully(data, offset, length) ?: throw IOException("TCP input stream is not available.")
    }

    private fun mergeByteArray(a1: ByteArray, a2: ByteArray): ByteArray {
        val res: ByteArray = a1.copyOf(a1.size + a2.size)
        System.arraycopy(a2, 0, res, a1.size, a2.size)
        return res
    }

    /**
     * a2Len must not exceed a2.size, or arraycopy throws. Example: 10-byte a1 and a2Len 100 give a
     * 110-byte array.
     */
    private fun mergeByteArray2(a1: ByteArray, a2: ByteArray, a2Len: Int): ByteArray {
        val res: ByteArray = a1.copyOf(a1.size + a2Len)
        System.arraycopy(a2, 0, res, a1.size, a2Len)
        return res
    }

    public fun udpSend(buf: ByteArray, buflen: Int) {
        if (!this.protocol.isTcp()) {
            val udpSocket = this.udpSocket ?: throw IOException("UDP socket is not available.")

            when (this.type) {
                TunnelBackendType.NORMAL -> {
                    val datagramPacket: DatagramPacket
                    if (this.simpleFecEnabled) {
                        // Add our FEC header
                        val mergedByteArray = this.mergeByteArray2(this.jni.simpleFecGetClientHeader(), buf, buflen)
                        datagramPacket = DatagramPacket(mergedByteArray, mergedByteArray.size, this.addr, this.port)
                    } else {
                        datagramPacket = DatagramPacket(buf, buflen, this.addr, this.port)
                    }

                    // With FEC on, each datagram is sent three times.
                    if (this.simpleFecEnabled) {
                        for (c in 0..2) {
                            udpSocket.send(datagramPacket)
                        }
                    } else {
                        udpSocket.send(datagramPacket)
                    }
                }
                TunnelBackendType.MUDURD -> {
                    // Layout: 4-byte big-endian 1, 4-byte exit IPv4, 2-byte big-endian 10008, then
                    // buflen payload bytes, for 10 + buflen bytes in total.
                    var payload = this.intToBigEndianByteArray4(1)
                    val ipaddr = this.backendHint.exitServerAddr.address
                    val port = this.intToBigEndianByteArray2(10008)
                    // A non-IPv4 exit address drops the packet with only a warning.
                    if (ipaddr.size != 4) {
                        this.logger.w("tunnel_backend", "MUDEXP_00094: Unexpected destination IP length")
                        return
                    }


                    payload = this.mergeByteArray(payload, ipaddr)
                    payload = this.mergeByteArray(payload, port)
                    payload = this.mergeByteArray2(payload, buf, buflen)

                    val datagramPacket = DatagramPacket(payload, payload.size, this.addr, this.port)
                    udpSocket.send(datagramPacket)
                }
                TunnelBackendType.CT_MUDWFP -> {
                    this.logger.w("tunnel_backend", "MUDEXP_00095: Wrong CT_MUDWFP backend type for UDP send.")
                    return
                }
                else -> {
                    this.logger.w("tunnel_backend", "MUDEXP_00096: Unknown backend type (${this.type}) for UDP send.")
                }
            }
        }
    }

    public fun udpRecv(): DatagramPacket? {
        if (this.protocol.isTcp()) {
            return null
        }

        val udpSocket = this.udpSocket ?: throw IOException("UDP socket is not available.")
        // 32 KiB receive buffer. Longer datagrams are cut to this size by DatagramSocket.
        val byteBuffer: ByteBuffer = ByteBuffer.allocate(32*1024)
        val datagramPacket = DatagramPacket(byteBuffer.array(), byteBuffer.capacity())
        udpSocket.receive(datagramPacket)

        // A null return means "nothing usable": an empty datagram, a failed FEC check, or a packet
        // that holds only the header.
        if (datagramPacket.length <= 0) {
            return null
        }

        // Check the server header
        if (this.simpleFecEnabled) {
            if (this.jni.simpleFecCheckServerHeader(datagramPacket.data, datagramPacket.length) == -1) {
                return null
            }

            val fecHeaderSize = this.jni.simpleFecGetHeaderSize()

            if (fecHeaderSize >= datagramPacket.length) {
                this.logger.w("tunnel_backend", "FEC header size ($fecHeaderSize) is >= packet length (${datagramPacket.length})")
                return null
            }

            // Copying strips the FEC header, and the new packet keeps the sender's address and
            // port.
            val buf = datagramPacket.data.copyOfRange(fecHeaderSize, datagramPacket.length)
            return DatagramPacket(buf, buf.size, datagramPacket.address, datagramPacket.port)
        }

        return datagramPacket
    }

    public fun markReconnect() {
        // UDP has no connection state, so only TCP backends get flagged.
        if (this.protocol.isTcp()) {
            this.tcpNeedReconnect = true
        }
    }
}
