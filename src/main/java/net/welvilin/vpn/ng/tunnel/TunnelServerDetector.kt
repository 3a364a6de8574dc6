/*
 * Finds which protocol and port an exit server answers on. It probes an ordered list of candidates
 * with a ping/pong exchange and returns the first that replies. UDP probes send a bare greeting up
 * to three times; TCP probes connect, send a framed greeting and read exactly four bytes back.
 * Every socket goes through a shared NetworkCancellation, which close() closes. The whole search
 * runs inside a 45000 ms NetworkDeadline.
 */
package net.welvilin.vpn.ng.tunnel

import java.io.Closeable
import java.io.DataInputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Arrays
import net.welvilin.vpn.ng.WelvilinTunnelServerProtocol
import net.welvilin.vpn.ng.network.NetworkCancellation
import net.welvilin.vpn.ng.network.NetworkDeadline

class TunnelServerDetector(
    private val log: (String) -> Unit = {},
    // Port/protocol combinations to probe, tried in this order.
    private val candidates: List<ProbeEndpoint> = listOf(
        ProbeEndpoint(WelvilinTunnelServerProtocol.UDP, 10008),
        ProbeEndpoint(WelvilinTunnelServerProtocol.UDP, 53),
        ProbeEndpoint(WelvilinTunnelServerProtocol.TCP, 443),
        ProbeEndpoint(WelvilinTunnelServerProtocol.TCP, 10008),
        ProbeEndpoint(WelvilinTunnelServerProtocol.UDP, 500),
        ProbeEndpoint(WelvilinTunnelServerProtocol.TCP, 1723),
    ),
    private val timeoutMillis: Int = 3000,
) : Closeable {
    private val cancellation = NetworkCancellation()

    private fun udpProbe(addr: InetAddress, port: Int): Boolean {
        // UDP is connectionless: send a "ping" greeting and require a "pong"
        // back within the timeout.
        repeat(3) {
            cancellation.check()
            try {
                // Each attempt opens a fresh socket handed to cancellation.use.
                val reachable = cancellation.use(DatagramSocket()) { socket ->
                    socket.connect(addr, port)
                    // A receive that waits past this timeout throws SocketTimeoutException, an
                    // IOException caught below, so the loop moves to the next attempt.
                    socket.soTimeout = timeoutMillis
                    val payload = "ping".toByteArray()
                    socket.send(DatagramPacket(payload, payload.size))

                    // The buffer is larger than the expected reply so that longer answers are
                    // rejected by length. For example, a 5-byte "pongX" gives length 5 and fails
                    // the check.
                    val reply = ByteArray(16)
                    val receivePacket = DatagramPacket(reply, reply.size)
                    socket.receive(receivePacket)
                    receivePacket.length == 4 && String(receivePacket.data, 0, 4, Charsets.US_ASCII) == "pong"
                }
                // A wrong reply does not end the probe; the remaining attempts of the three still
                // run.
                if (reachable) return true
            } catch (e: IOException) {
                cancellation.check()
            }
        }
        // All three attempts failed; at the default timeout this can take about 3 × 3000 ms of
        // waiting.
        return false
    }

    private fun tcpProbe(addr: InetAddress, port: Int): Boolean {
        return cancellation.use(Socket()) { socket ->
            NetworkDeadline.run(timeoutMillis.toLong() * 2, socket) {
                // Connect and read each get timeoutMillis, and the enclosing deadline gets twice
                // that, 6000 ms at the default.
                socket.connect(InetSocketAddress(addr, port), timeoutMillis)
                socket.soTimeout = timeoutMillis

                // Framed "ping" message; a real server answers with "pong".
                val out = socket.getOutputStream()
                val msgHeader = byteArrayOf(
                    'V'.code.toByte(),
                    0x00,
                    0x04.toByte(),
                    0x00,
                )
                // Header and greeting go out as one 8-byte write.
                out.write(msgHeader + "ping".toByteArray())

                val inStream = DataInputStream(socket.getInputStream())
                val reply = ByteArray(4)
                // readFully blocks until 4 bytes arrive. If the server closes early it throws
                // EOFException, and if the read times out it throws SocketTimeoutException; both
                // reach the caller's catch.
                inStream.readFully(reply)
                // Any bytes after the first four are never read.
                Arrays.equals(reply, "pong".toByteArray())
            }
        }
    }

    fun serverAutoDetect(
        serverAddr: InetAddress?,
        serverLocation: String,
    ): Triple<WelvilinTunnelServerProtocol, Int, Boolean> {
        // A null address skips probing and returns the same result as when every candidate fails.
        if (serverAddr == null) {
            return Triple(WelvilinTunnelServerProtocol.UNKNOWN, 0, false)
        }

        return NetworkDeadline.run(45_000, cancellation) {
            // Order decides preference: the first candidate that answers wins, so UDP 10008 beats
            // every later combination.
            for (candidate in candidates) {
                cancellation.check()
                // tcpProbe lets IOExceptions escape to the catch below, while udpProbe handles its
                // own and returns false.
                try {
                    val ok = if (candidate.protocol.isTcp) {
                        tcpProbe(serverAddr, candidate.port)
                    } else {
                        udpProbe(serverAddr, candidate.port)
                    }
                    if (ok) {
                        // Leaves the deadline lambda with this result, skipping the remaining
                        // candidates.
                        return@run Triple(candidate.protocol, candidate.port, true)
                    }
                } catch (e: IOException) {
                    // This combination failed: try the next one.
                    cancellation.check()
                    log("MUDEXP_00360: Probe failed for $serverLocation:${candidate.port}: $e")
                }
            }
            // Reached only when no candidate replied correctly.
            Triple(WelvilinTunnelServerProtocol.UNKNOWN, 0, false)
        }
    }

    // Closing the detector closes the shared cancellation used by every probe socket.
    override fun close() = cancellation.close()
}
