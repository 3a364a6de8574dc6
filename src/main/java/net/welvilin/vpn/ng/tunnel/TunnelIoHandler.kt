/*
 * Moves packets between the VPN interface and the server backends in two blocking loops, each
 * meant to run on its own thread until interrupted. The outbound loop reads interface packets,
 * passes them through the native transmit call and sends the result; it also sends a probe packet
 * no more often than once every five seconds. The inbound loop takes received backend packets,
 * strips an optional FEC header and decodes them natively. It then routes each one either back to
 * the backend or to the interface. Every native call runs under the shared nativeLock, so the two
 * loops never enter native code at the same time.
 */
package net.welvilin.vpn.ng.tunnel

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import net.welvilin.vpn.ng.JniWrapper
import net.welvilin.vpn.ng.singleton.SingletonLogger
import net.welvilin.vpn.ng.singleton.SingletonTunnelStat

internal class TunnelIoHandler(
    private val logger: SingletonLogger,
    private val io: TunnelIoOperations,
) {
    private val stat = SingletonTunnelStat.getInstance()

    /**
     * Wires the native wrapper and the backend manager into TunnelIoOperations, with the
     * JniWrapper instance itself serving as the lock.
     */
    constructor(
        logger: SingletonLogger,
        jni: JniWrapper,
        backends: TunnelBackendManager,
    ) : this(
        logger = logger,
        io = TunnelIoOperations(
            nativeLock = jni,
            probe = jni::tunnelProbe,
            select = jni::select,
            transmit = jni::tunnelTxOutput,
            receive = backends::receive,
            send = backends::send,
            checkFecHeader = jni::simpleFecCheckServerHeader,
            fecHeaderSize = jni::simpleFecGetHeaderSize,
            isPeerPacket = jni::tunnelIsPeerPacket,
            decode = jni::tunnelRxInput,
        ),
    )

    fun runIfaceToServerLoop(
        input: InputStream,
        fd: Int,
    ) {
        val buf = ByteArray(TUNNEL_PKT_SIZE)
        // Starting at zero makes the first iteration send a probe at once.
        var nextProbeNs = 0L

        try {
            while (!Thread.currentThread().isInterrupted) {
                val nowNs = io.nanoTime()
                if (nowNs >= nextProbeNs) {
                    val probePacket =
                        synchronized(io.nativeLock) {
                            io.probe()
                        }
                    if (probePacket != null) {
                        io.send(probePacket)
                    }
                    // The next probe is timed from when this check ran, so a long select can
                    // stretch the gap beyond five seconds.
                    nextProbeNs = nowNs + PROBE_INTERVAL_NS
                }

                // Results -4 and -3 loop again without reading, zero or positive reads from the
                // interface, and any other negative value ends the loop through the IOException
                // below.
                val n = io.select(fd)
                if (Thread.currentThread().isInterrupted) {
                    return
                }

                when (n) {
                    -4, -3 -> Unit
                    in 0..Int.MAX_VALUE -> {
                        val len = input.read(buf)
                        // End of stream ends the loop without logging.
                        if (len < 0) {
                            return
                        }
                        if (len == 0) {
                            continue
                        }

                        val packet =
                            synchronized(io.nativeLock) {
                                io.transmit(buf, len)
                            } ?: continue
                        stat.increaseTxBytes(packet.size.toLong())
                        io.send(packet)
                    }
                    else -> throw IOException("VPN interface is unavailable")
                }
            }
        } catch (e: Exception) {
            // Exceptions raised after an interrupt are expected during shutdown, so only stops
            // that were not requested get logged.
            if (!Thread.currentThread().isInterrupted) {
                logger.w("tunnel_io", "MUDEXP_00358: VPN reader stopped: $e")
            }
        }
    }

    fun runServerToIfaceLoop(output: OutputStream) {
        try {
            while (!Thread.currentThread().isInterrupted) {
                val received = io.receive() ?: continue
                // Packets from a cancelled session are discarded without touching native code.
                if (received.session.cancellation.isCancelled) {
                    continue
                }

                val backend = received.backend
                var payload = received.bytes

                synchronized(io.nativeLock) {
                    if (backend.simpleFecEnabled) {
                        if (io.checkFecHeader(payload, payload.size) < 0) {
                            return@synchronized
                        }
                        val fecHeaderSize = io.fecHeaderSize()
                        // A payload no longer than the header has no body, so it is dropped; with
                        // a 12-byte header, a 12-byte packet leaves nothing to decode.
                        if (payload.size <= fecHeaderSize) {
                            return@synchronized
                        }
                        payload = payload.copyOfRange(fromIndex = fecHeaderSize, toIndex = payload.size)
                    }

                    // Acknowledgement happens before decoding, so it runs even when decode later
                    // returns null.
                    if (io.isPeerPacket(payload, payload.size)) {
                        backend.acknowledge(received.session)
                    }

                    val decoded = io.decode(backend.type.type, payload, payload.size) ?: return@synchronized
                    // A usable result needs at least one data byte plus the trailing flag byte.
                    if (decoded.size <= 1) {
                        return@synchronized
                    }

                    // The trailing byte tells whether the packet goes back to the backend or to the interface.
                    val classFlag = decoded.last()
                    // With flag 1, a 101-byte result sends its first 100 bytes to the backend; any
                    // other flag writes those 100 bytes to the interface and counts them as
                    // received.
                    if (classFlag == 1.toByte()) {
                        backend.send(decoded.copyOf(decoded.size - 1))
                    } else {
                        stat.increaseRxBytes(decoded.size - 1L)
                        output.write(decoded, 0, decoded.size - 1)
                    }
                }
            }
        } catch (e: InterruptedException) {
            // Restores the interrupt flag so the caller can still see that the thread was asked to
            // stop.
            Thread.currentThread().interrupt()
        } catch (e: Exception) {
            if (!Thread.currentThread().isInterrupted) {
                logger.w("tunnel_io", "MUDEXP_00359: VPN writer stopped: $e")
            }
        }
    }

    private companion object {
        /**
         * Size of the read buffer, so each interface read returns at most this many bytes.
         */
        const val TUNNEL_PKT_SIZE = 32768
        const val PROBE_INTERVAL_NS = 5_000_000_000L
    }
}
