package net.welvilin.vpn.ng.tunnel

import android.os.ParcelFileDescriptor

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

import net.welvilin.vpn.ng.JniWrapper
import net.welvilin.vpn.ng.MainTunnelServiceBackendHint
import net.welvilin.vpn.ng.WelvilinTunnelServerProtocol
import net.welvilin.vpn.ng.network.NetworkCancellation
import net.welvilin.vpn.ng.singleton.SingletonLogger

/**
 * One connection to a tunnel server, kept up by its own worker thread from start until close. Every
 * connect opens a new Session; a failed, silent or reconnected session is dropped and the worker
 * connects again. Received payloads go to onReceive unchanged (TunnelIoHandler strips the FEC
 * header and decodes them); send adds this backend's framing.
 */
class TunnelBackend(
    val type: TunnelBackendType,
    val protocol: WelvilinTunnelServerProtocol,
    val addr: InetAddress,
    val port: Int,
    private val backendHint: MainTunnelServiceBackendHint,
    private val onReceive: (TunnelPacket) -> Unit,
    private val protect: (Int) -> Boolean,
    private val onLifecycleError: (String) -> Unit,
) {
    private val jni: JniWrapper = JniWrapper.getInstance()
    private val logger: SingletonLogger = SingletonLogger.getInstance()

    /**
     * The simple FEC path (extra header on send, header check on receive) is switched on only for
     * this port and stays fixed for the object's life.
     */
    val simpleFecEnabled: Boolean = port == 10023

    @Volatile private var closed = false
    @Volatile private var session: Session? = null
    @Volatile private var tcpFrames: TcpTunnelFrames? = null
    @Volatile private var udpSocket: DatagramSocket? = null
    @Volatile private var worker: Thread? = null

    /**
     * One connection. Closing its cancellation closes the socket, and packets it delivered are
     * dropped from then on.
     */
    class Session internal constructor(internal val startedAt: Long) {
        internal val cancellation = NetworkCancellation()

        /**
         * Time of the last peer packet (System.nanoTime), null until the first one.
         */
        @Volatile internal var acknowledgedAt: Long? = null
    }

    /**
     * False before start and once the worker has ended.
     */
    val isRunning: Boolean
        get() = worker?.isAlive == true

    init {
        if (this.simpleFecEnabled) {
            this.jni.simpleFecStart()
        }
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
    fun start() {
        this.worker = Thread({ this.runWorker() }, "welvilin-backend-${this.port}").also(Thread::start)
    }

    private fun runWorker() {
        while (true) {
            val current = this.openSession() ?: break
            try {
                if (this.protocol.isTcp) this.runTcp(current) else this.runUdp(current)
            } catch (e: Exception) {
                // A dropped session (reconnect or close) ends with an expected socket error.
                if (!current.cancellation.isCancelled) {
                    this.onLifecycleError("MUDEXP_00092: Backend ${this.addr}:${this.port} failed: $e")
                }
            } finally {
                this.tcpFrames = null
                this.udpSocket = null
                current.cancellation.close()
            }
            // A failed connection waits a second before the next attempt; a requested reconnect
            // connects at once.
            if (!this.closed && !current.cancellation.isCancelled) {
                try {
                    Thread.sleep(1000)
                } catch (e: InterruptedException) {
                    break
                }
            }
        }
    }

    /**
     * Shares the lock with close, so close either sees the new session or the worker sees closed.
     */
    @Synchronized
    private fun openSession(): Session? {
        if (this.closed) return null
        return Session(System.nanoTime()).also { this.session = it }
    }

    private fun runTcp(current: Session) {
        current.cancellation.use(Socket()) { socket ->
            socket.bind(InetSocketAddress(0))
            // Protecting before connect keeps the handshake from being routed back into the VPN
            // tunnel.
            this.protectSocket(ParcelFileDescriptor.fromSocket(socket))
            socket.connect(InetSocketAddress(this.addr, this.port), 10000)
            socket.tcpNoDelay = true

            // This preamble goes out before anything else on the stream: a 4-byte little-endian
            // constant, the IPv4 exit address, then two 2-byte little-endian values.
            if (this.type == TunnelBackendType.CT_MUDWFP) {
                val ipaddr = this.backendHint.exitServerAddr.address
                // Only a 4-byte IPv4 address fits the preamble, so an IPv6 exit address fails the
                // connect.
                if (ipaddr.size != 4) {
                    throw IOException("Unexpected server address length.")
                }
                socket.getOutputStream().write(
                    intToLittleEndianByteArray4(-0x41504151) + ipaddr +
                        intToLittleEndianByteArray2(10008) + intToLittleEndianByteArray2(0)
                )
            }

            val frames = TcpTunnelFrames(socket)
            this.tcpFrames = frames
            this.logger.i("tunnel_backend", "backend: Connected to ${this.addr}:${this.port} via TCP (type ${this.type.getTypeString()})")
            while (!this.closed && !current.cancellation.isCancelled) {
                val payload = frames.read() ?: continue
                this.onReceive(TunnelPacket(this, current, payload))
            }
        }
    }

    private fun runUdp(current: Session) {
        current.cancellation.use(DatagramSocket()) { socket ->
            this.protectSocket(ParcelFileDescriptor.fromDatagramSocket(socket))
            socket.connect(this.addr, this.port)
            this.udpSocket = socket
            this.logger.i("tunnel_backend", "backend: Connected to ${this.addr}:${this.port} via UDP (type ${this.type.getTypeString()})")

            // 32 KiB receive buffer. Longer datagrams are cut to this size by DatagramSocket.
            val buffer = ByteArray(32 * 1024)
            while (!this.closed && !current.cancellation.isCancelled) {
                val datagramPacket = DatagramPacket(buffer, buffer.size)
                socket.receive(datagramPacket)
                if (datagramPacket.length > 0) {
                    this.onReceive(TunnelPacket(this, current, buffer.copyOf(datagramPacket.length)))
                }
            }
        }
    }

    /**
     * Only the descriptor number is passed on; the duplicate descriptor is closed right after.
     */
    private fun protectSocket(descriptor: ParcelFileDescriptor?) {
        val isProtected = descriptor?.use { this.protect(it.fd) } ?: false
        if (!isProtected) {
            throw IOException("Could not protect backend socket.")
        }
    }

    /**
     * Drops the packet while no connection is up. A failed write ends the session, and the worker
     * connects again.
     */
    fun send(packet: ByteArray) {
        val current = this.session ?: return
        try {
            if (this.protocol.isTcp) {
                this.tcpFrames?.write(packet)
                return
            }
            val udpSocket = this.udpSocket ?: return

            when (this.type) {
                TunnelBackendType.NORMAL -> {
                    if (this.simpleFecEnabled) {
                        // Add our FEC header; with FEC on, each datagram is sent three times.
                        val merged = (this.jni.simpleFecGetClientHeader() ?: ByteArray(0)) + packet
                        val datagramPacket = DatagramPacket(merged, merged.size, this.addr, this.port)
                        repeat(3) { udpSocket.send(datagramPacket) }
                    } else {
                        udpSocket.send(DatagramPacket(packet, packet.size, this.addr, this.port))
                    }
                }
                TunnelBackendType.MUDURD -> {
                    // Layout: 4-byte big-endian 1, 4-byte exit IPv4, 2-byte big-endian 10008, then
                    // the payload bytes, for 10 + payload bytes in total.
                    val ipaddr = this.backendHint.exitServerAddr.address
                    // A non-IPv4 exit address drops the packet with only a warning.
                    if (ipaddr.size != 4) {
                        this.logger.w("tunnel_backend", "MUDEXP_00094: Unexpected destination IP length")
                        return
                    }
                    val payload = this.intToBigEndianByteArray4(1) + ipaddr +
                        this.intToBigEndianByteArray2(10008) + packet
                    udpSocket.send(DatagramPacket(payload, payload.size, this.addr, this.port))
                }
                TunnelBackendType.CT_MUDWFP -> {
                    this.logger.w("tunnel_backend", "MUDEXP_00095: Wrong CT_MUDWFP backend type for UDP send.")
                }
            }
        } catch (e: IOException) {
            if (!current.cancellation.isCancelled) {
                this.onLifecycleError("MUDEXP_00055: Send to ${this.addr}:${this.port} failed: $e")
                current.cancellation.close()
            }
        }
    }

    /**
     * Marks the session alive when a peer packet arrived on it; packets of an older session are
     * ignored.
     */
    fun acknowledge(session: Session) {
        if (session === this.session) {
            session.acknowledgedAt = System.nanoTime()
        }
    }

    /**
     * now is System.nanoTime. Healthy means the current session had a peer packet within
     * HEALTHY_NS.
     */
    fun isHealthy(now: Long): Boolean {
        val acknowledgedAt = this.session?.acknowledgedAt ?: return false
        return now - acknowledgedAt < HEALTHY_NS
    }

    /**
     * A session with no peer packet for RECONNECT_NS, counted from its connect or its last peer
     * packet, is dropped so the worker connects again.
     */
    fun checkHealth(now: Long) {
        val current = this.session ?: return
        if (now - (current.acknowledgedAt ?: current.startedAt) > RECONNECT_NS) {
            this.logger.i("tunnel_backend", "backend: No answer from ${this.addr}:${this.port}, reconnecting")
            current.cancellation.close()
        }
    }

    /**
     * Drops the current session; the worker connects again at once.
     */
    fun reconnect() {
        this.session?.cancellation?.close()
    }

    @Synchronized
    fun close() {
        this.closed = true
        this.session?.cancellation?.close()
        this.worker?.interrupt()
    }

    fun awaitStopped() {
        this.worker?.joinAfterClose()
    }

    private companion object {
        // Probes go out every 5 s, so three missed answers make a backend unhealthy.
        const val HEALTHY_NS = 15_000_000_000L
        const val RECONNECT_NS = 20_000_000_000L
    }
}
