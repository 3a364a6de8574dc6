/*
 * Moves packets in both directions between the local tunnel interface and a set of server
 * backends, each loop meant to run on its own thread until interrupted. The interface-to-server
 * loop waits on the interface descriptor through the native select, reads a packet, passes it
 * through the native tunnelTxOutput step and sends the result to every backend, framing it with a
 * two-byte little-endian length for TCP. The server-to-interface loop asks the backend manager for
 * a backend, unpacks a framed TCP packet or a UDP datagram, and hands it to the native
 * tunnelRxInput step, whose last byte decides whether the output goes back to that server or to
 * the interface. Both loops update the shared statistics singleton and report broken TCP streams
 * through markReconnect.
 */
package net.welvilin.vpn.ng.tunnel_service

import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer

import net.welvilin.vpn.ng.JniWrapper
import net.welvilin.vpn.ng.singleton.WelvilinSingletonLogger
import net.welvilin.vpn.ng.singleton.WelvilinSingletonTunnelStat

class WelvilinTunnelIoHandler(
    private val logger: WelvilinSingletonLogger,
    private val jni: JniWrapper,
    private val backendManager: WelvilinTunnelBackendManager
) {
    /**
     * Shared counters: tx counts native output bytes sent toward servers, rx counts bytes written
     * to the interface.
     */
    private val tunnelStat = WelvilinSingletonTunnelStat.instance

    /**
     * Encodes the low 16 bits of value, low byte first; for example 1500 (0x05DC) becomes [0xDC,
     * 0x05], and anything above 65535 loses its high bits.
     */
    private fun intToLittleEndianByteArray2(value: Int): ByteArray {
        return ByteArray(2).apply {
            this[0] = (value and 0xFF).toByte()
            this[1] = ((value and 0xFF00) shr 8).toByte()
        }
    }

    /**
     * Runs until the thread is interrupted, select reports an error, the interface hits EOF or an
     * exception reaches the outer handlers; an ifaceFd of -1 skips select and relies on the
     * blocking read alone.
     */
    fun runIfaceToServerLoop(ifaceIn: FileInputStream, ifaceFd: Int) {
        // One 32768-byte buffer is reused for every read.
        val bufRead = ByteBuffer.allocate(32768)
        logger.i("tunnel_io_handler", "tun -> server loop started.")
        try {
            while (!Thread.currentThread().isInterrupted) {
                if (ifaceFd != -1) {
                    val jniSelectRet = jni.select(ifaceFd)
                    // Interrupt is checked right after each blocking call so a shutdown requested
                    // while waiting ends the loop before any more I/O.
                    if (Thread.currentThread().isInterrupted) break
                    // Results -1 and -2 end the loop, -3 and -4 go back to waiting without
                    // reading, and any other value falls through to the read.
                    when (jniSelectRet) {
                        -2, -1 -> {
                            logger.i(
                                "tunnel_io_handler",
                                "tun -> server: JniSelect() returned an error. r $jniSelectRet"
                            )
                            break
                        }

                        -4 -> continue
                        -3 -> continue
                    }
                }

                // Reads straight into the backing array; the byte count of this one read is passed
                // on as a single packet.
                val len = ifaceIn.read(bufRead.array())

                if (Thread.currentThread().isInterrupted) break
                if (len == -1) {
                    logger.w("tunnel_io_handler", "MUDEXP_00053: tun -> server: EOF")
                    break
                }
                if (len == 0) {
                    logger.w(
                        "tunnel_io_handler",
                        "MUDEXP_00054: tun -> server: zero-length read"
                    )
                    continue
                }

                bufRead.limit(len)
                // The native step turns the raw packet into the bytes to send; null means nothing
                // goes out for this packet, so it is dropped and the loop reads again.
                val readResult = jni.tunnelTxOutput(bufRead.array(), len)
                if (readResult == null) {
                    continue
                }

                // Counted once per packet, however many backends it goes to.
                tunnelStat.increaseTxBytes(readResult.size)
                // Iterates over a copy made by toList, so backends added or removed by the manager
                // during this pass do not change it.
                val curBackends = backendManager.backends.toList()
                for (backend in curBackends) {
                    if (Thread.currentThread().isInterrupted) break
                    if (backend.protocol.isTcp) {
                        // TCP backends already waiting for reconnect are skipped, so they do not
                        // get this packet at all.
                        if (backend.tcpNeedReconnect) continue
                        // The three writes form one frame: an empty write, the two-byte length,
                        // then the payload.
                        try {
                            backend.tcpWrite(byteArrayOf()) // Fake chunked.
                            backend.tcpWrite(intToLittleEndianByteArray2(readResult.size)) // Write chunked packet length.
                            backend.tcpWrite(readResult)
                        } catch (e: IOException) {
                            if (!Thread.currentThread().isInterrupted) {
                                logger.i(
                                    "tunnel_io_handler",
                                    "tun -> server (TCP): IO Exception: $e. Marking for reconnect."
                                )
                                // Only flags the backend; the remaining backends in this pass
                                // still get the packet.
                                backend.markReconnect()
                            }
                        }
                    } else {
                        try {
                            backend.udpSend(readResult, readResult.size)
                        } catch (e: IOException) {
                            if (!Thread.currentThread().isInterrupted) {
                                logger.w(
                                    "tunnel_io_handler",
                                    "MUDEXP_00055: tun -> server (UDP): IO Exception: $e"
                                )
                                // The one-second pause blocks this whole loop, delaying both
                                // further interface reads and sends to later backends.
                                Thread.sleep(1000)
                            }
                        } catch (e: Exception) {
                            if (!Thread.currentThread().isInterrupted) {
                                logger.e(
                                    "tunnel_io_handler",
                                    "MUDEXP_00056: tun -> server (UDP): General Exception: $e",
                                    e
                                )
                                Thread.sleep(1000)
                            }
                        }
                    }
                } // end backend loop.

                // Resets position and limit before the next read.
                bufRead.clear()
            }
        } catch (e: IOException) {
            // Any exception reaching these handlers ends the loop; only the per-backend errors
            // above are handled in place.
            logger.w("tunnel_io_handler", "MUDEXP_00057: tun -> server: Outer IO Exception: $e")
        } catch (e: InterruptedException) {
            // Thread.sleep throws InterruptedException and clears the flag; setting it again keeps
            // the interrupted state visible to the caller.
            Thread.currentThread().interrupt()
            logger.i("tunnel_io_handler", "Thread interrupted in tun -> server loop")
        } catch (e: Exception) {
            logger.e("tunnel_io_handler", "MUDEXP_00058: tun -> server: Outer General Exception: $e", e)
        }
        logger.i(
            "tunnel_io_handler",
            "Exited tun -> server loop. isInterrupted: ${Thread.currentThread().isInterrupted}"
        )
    }

    /**
     * Every exception is caught inside the while, so errors lead to a pause and a retry, and only
     * an interrupt ends this loop.
     */
    fun runServerToIfaceLoop(ifaceOut: FileOutputStream) {
        val bufRead = ByteBuffer.allocate(32768)
        logger.i("tunnel_io_handler", "server -> tun loop started.")
        while (!Thread.currentThread().isInterrupted) {
            // Declared outside the try so the outer IOException handler can mark the backend that
            // failed.
            var backend: WelvilinTunnelBackend? = null
            try {
                bufRead.clear()
                val selectResult = backendManager.selectBackend()
                if (Thread.currentThread().isInterrupted) break
                if (selectResult.backend == null) {
                    // A missing backend with error code 502 or no error message is retried
                    // silently; other failures are logged at debug level and retried at once.
                    if (selectResult.errorCode != 502 && selectResult.error != null) {
                        logger.d(
                            "tunnel_io_handler",
                            "server -> tun: selectBackend failed: ${selectResult.error}"
                        )
                    }
                    continue
                }
                backend = selectResult.backend!!

                if (backend.protocol.isTcp) {
                    try {
                        // Read the 4-byte header: magic byte and little-endian packet length.
                        backend.tcpReadFully(bufRead.array(), 0, 4)
                        if (Thread.currentThread().isInterrupted) break
                        // Only byte 0 is checked against the magic 'V' and byte 1 is not used; a
                        // mismatch means the stream is out of step, so the backend is marked for
                        // reconnect.
                        if (bufRead.array()[0] != 'V'.code.toByte()) {
                            logger.w(
                                "tunnel_io_handler",
                                "MUDEXP_00059: Wrong magic key (TCP). Marking for reconnect."
                            )
                            backend.markReconnect()
                            continue
                        }
                        // Bytes 2 and 3 are the little-endian length; for example 0x10 and 0x02
                        // give 0x0210 = 528.
                        val packetLen =
                            (bufRead.array()[3].toInt() and 0xFF shl 8) or (bufRead.array()[2].toInt() and 0xFF)
                        bufRead.clear()
                        // The two-byte length can reach 65535, above the 32768-byte buffer, so
                        // larger values are treated as a broken stream rather than read.
                        if (packetLen > bufRead.capacity()) {
                            logger.w(
                                "tunnel_io_handler",
                                "MUDEXP_00060: Too big packet size: $packetLen > ${bufRead.capacity()}. Marking for reconnect."
                            )
                            backend.markReconnect()
                            continue
                        }
                        // A zero-length frame has no body and is skipped.
                        if (packetLen <= 0) continue

                        // Reading exactly packetLen bytes leaves the stream positioned at the next
                        // header.
                        backend.tcpReadFully(bufRead.array(), 0, packetLen)
                        if (Thread.currentThread().isInterrupted) break

                        val respBytes = jni.tunnelRxInput(
                            backend.type.type,
                            bufRead.array(),
                            packetLen
                        ) ?: continue

                        // A trailing 1 byte means the payload goes back to the server instead of the interface.
                        if (respBytes.isNotEmpty() && respBytes[respBytes.size - 1] == 1.toByte()) {
                            backend.tcpWrite(byteArrayOf()) // Fake chunked.
                            backend.tcpWrite(
                                intToLittleEndianByteArray2(respBytes.size - 1)
                            ) // Write chunked packet length.
                            backend.tcpWrite(
                                respBytes, 0, respBytes.size - 1
                            ) // Without the trailing flag byte.
                        } else if (respBytes.isNotEmpty()) {
                            // Otherwise the last byte is dropped and the rest goes to the
                            // interface; for a 101-byte result, 100 bytes are counted and written.
                            tunnelStat.increaseRxBytes(respBytes.size - 1)
                            ifaceOut.write(respBytes, 0, respBytes.size - 1)
                        }
                    } catch (e: IOException) {
                        if (!Thread.currentThread().isInterrupted) {
                            logger.w(
                                "tunnel_io_handler",
                                "MUDEXP_00061: server -> tun (TCP): IO Exception $e. Marking for reconnect."
                            )
                            backend.markReconnect()
                            // Short pause before selecting again so a failing backend is not
                            // retried in a tight loop.
                            Thread.sleep(500)
                        }
                    }
                } else { // UDP
                    try {
                        val pkt = backend.udpRecv()
                        if (Thread.currentThread().isInterrupted) break
                        if (pkt == null || pkt.length <= 0) continue

                        // Only the first pkt.length bytes of pkt.data are handed to the native
                        // step.
                        val respBytes = jni.tunnelRxInput(
                            backend.type.type,
                            pkt.data,
                            pkt.length
                        ) ?: continue

                        // A trailing 1 byte means the payload goes back to the server instead of the interface.
                        if (respBytes.isNotEmpty() && respBytes[respBytes.size - 1] == 1.toByte()) {
                            // Sends the reply to the same backend, all but the trailing flag byte.
                            backend.udpSend(respBytes, respBytes.size - 1)
                        } else if (respBytes.isNotEmpty()) {
                            tunnelStat.increaseRxBytes(respBytes.size - 1)
                            ifaceOut.write(respBytes, 0, respBytes.size - 1)
                        }
                    } catch (e: IOException) {
                        if (!Thread.currentThread().isInterrupted) {
                            logger.w(
                                "tunnel_io_handler",
                                "MUDEXP_00062: server -> tun (UDP): IO Exception $e."
                            )
                            // UDP errors do not mark a reconnect; the loop only pauses and selects
                            // again.
                            Thread.sleep(500)
                        }
                    }
                }
            } catch (e: IOException) {
                if (!Thread.currentThread().isInterrupted) {
                    logger.w("tunnel_io_handler", "MUDEXP_00063: server -> tun: Outer IO Exception: $e")
                    if (backend != null) {
                        // Outer IOExceptions flag the backend whatever its protocol.
                        backend.markReconnect()
                    }
                    Thread.sleep(1000)
                }
            } catch (e: InterruptedException) {
                // Restoring the flag makes the while condition false, so the loop exits after this
                // iteration.
                Thread.currentThread().interrupt()
                logger.i("tunnel_io_handler", "Thread interrupted in server -> tun loop")
            } catch (e: Exception) {
                if (!Thread.currentThread().isInterrupted) {
                    logger.e(
                        "tunnel_io_handler",
                        "MUDEXP_00064: server -> tun: Outer General Exception: $e",
                        e
                    )
                    Thread.sleep(1000)
                }
            }
        }
        logger.i(
            "tunnel_io_handler",
            "Exited server -> tun loop. isInterrupted: ${Thread.currentThread().isInterrupted}"
        )
    }
}
