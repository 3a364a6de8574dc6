/*
 * Finds a port and transport on which a server answers ping with pong, probing a fixed list of UDP
 * and TCP ports in order and stopping at the first success. UDP probes send a bare ping datagram
 * up to three times; the TCP probe opens one connection and sends ping inside the same two-byte
 * little-endian length framing the tunnel uses. The result is a triple of protocol, port and a
 * success flag.
 */
package net.welvilin.vpn.ng.tunnel_service

import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets

import net.welvilin.vpn.ng.WelvilinTunnelServerProtocol
import net.welvilin.vpn.ng.singleton.WelvilinSingletonLogger

class WelvilinTunnelServerDetector(
    private val logger: WelvilinSingletonLogger
) {

    /**
     * Low 16 bits, low byte first; the ping length 4 becomes [0x04, 0x00].
     */
    private fun intToLittleEndianByteArray2(value: Int): ByteArray {
        return ByteArray(2).apply {
            this[0] = (value and 0xFF).toByte()
            this[1] = ((value and 0xFF00) shr 8).toByte()
        }
    }

    /**
     * Attempts 1, 2 and 3 each use a fresh socket with a 3-second receive timeout, so an
     * unanswered port takes about 9 seconds; a timeout lands in the catch and the next attempt
     * follows.
     */
    private fun serverAutoDetectUDPTest(addr: InetAddress, port: Int): Boolean {
        val byteBuffer = ByteBuffer.allocate(16)
        val strPing = "ping".toByteArray(StandardCharsets.UTF_8)

        for (times in 1 until 4) {

            val sock = DatagramSocket()
            sock.soTimeout = 3000
            val packetPing = DatagramPacket(strPing, strPing.size, addr, port)
            try {
                sock.send(packetPing)
                byteBuffer.clear()
                // The 16-byte buffer takes the reply; only a reply of exactly 4 bytes is compared
                // to pong, anything else counts as a failed attempt.
                val packetReceive = DatagramPacket(byteBuffer.array(), byteBuffer.limit())
                sock.receive(packetReceive)
                if (packetReceive.length != 4) {
                    logger.w(
                        "tunnel_server_detector",
                        "MUDEXP_00066: UDP test length mismatch on attempt $times$addr:$port"
                    )
                    continue
                }

                val result =
                    String(packetReceive.data, 0, packetReceive.length, StandardCharsets.UTF_8)
                if (result == "pong") {
                    logger.i("tunnel_server_detector", "UDP test worked on attempt $times.")
                    return true
                } else {
                    logger.w(
                        "tunnel_server_detector",
                        "MUDEXP_00065: UDP test failed to $addr:$port unexpected response on attempt $times: $result"
                    )
                }
            } catch (e: Exception) {
                logger.e(
                    "tunnel_server_detector",
                    "MUDEXP_00067: UDP test exception on attempt $times$addr:$port: $e",
                    e
                )
            } finally {
                // Closed on every path, including the continue after a wrong length.
                sock.close()
            }
        }
        return false
    }

    /**
     * One attempt only: connect and read both time out after 3 seconds, and any exception, a
     * timeout included, returns false.
     */
    private fun serverAutoDetectTCPTest(addr: InetAddress, port: Int): Boolean {
        val byteBuffer = ByteBuffer.allocate(16)
        val strPing = "ping".toByteArray(StandardCharsets.UTF_8)

        val sock = Socket()
        try {
            // Binding to port 0 takes any free local port.
            sock.bind(InetSocketAddress(0))
            sock.soTimeout = 3000
            sock.connect(InetSocketAddress(addr, port), 3000)
            val sIn = DataInputStream(sock.getInputStream())
            val sOut = DataOutputStream(sock.getOutputStream())

            sOut.write(byteArrayOf()); // Fake chunked.
            sOut.write(intToLittleEndianByteArray2(strPing.size)); // Write chunked packet length.
            sOut.write(strPing);

            // The reply is read as exactly 4 raw bytes with no header, then compared to pong;
            // fewer bytes before the timeout throw.
            sIn.readFully(byteBuffer.array(), 0, 4);
            if (String(byteBuffer.array(), 0, 4, StandardCharsets.UTF_8) == "pong") {
                logger.i("tunnel_server_detector", "TCP test worked.")
                return true
            }

            logger.w("tunnel_server_detector", "MUDEXP_00068: TCP test1 failed to $addr:$port")

            return false
        } catch (e: Exception) {
            logger.e("tunnel_server_detector", "TCP test exception to $addr:$port: $e", e)
            return false
        } finally {
            sock.close()
        }
    }

    // serverLocation is only used for logging.
    fun serverAutoDetect(serverAddr: InetAddress?, serverLocation: String?): Triple<WelvilinTunnelServerProtocol, Int, Boolean> {
        // A null address returns UNKNOWN, port -1 and false without probing.
        if (serverAddr == null) {
            logger.w("tunnel_server_detector", "MUDEXP_00069: serverAddr is null")
            return Triple(WelvilinTunnelServerProtocol.UNKNOWN, -1, false)
        }

        return try {
            logger.i("tunnel_server_detector", "Auto-detecting server protocol and port for ${serverAddr.hostAddress} ($serverLocation)")

            val useProto: WelvilinTunnelServerProtocol
            val usePort: Int

            // Probes run in this order: UDP 10008, UDP 53, TCP 443, TCP 10008, UDP 500, TCP 1723;
            // the when stops at the first probe that returns true, so later ports are tried only
            // when every earlier one fails.
            when {
                serverAutoDetectUDPTest(serverAddr, 10008) -> {
                    useProto = WelvilinTunnelServerProtocol.UDP
                    usePort = 10008
                }

                serverAutoDetectUDPTest(serverAddr, 53) -> {
                    useProto = WelvilinTunnelServerProtocol.UDP
                    usePort = 53
                }

                serverAutoDetectTCPTest(serverAddr, 443) -> {
                    useProto = WelvilinTunnelServerProtocol.TCP
                    usePort = 443
                }

                serverAutoDetectTCPTest(serverAddr, 10008) -> {
                    useProto = WelvilinTunnelServerProtocol.TCP
                    usePort = 10008
                }

                serverAutoDetectUDPTest(serverAddr, 500) -> {
                    useProto = WelvilinTunnelServerProtocol.UDP
                    usePort = 500
                }

                serverAutoDetectTCPTest(serverAddr, 1723) -> {
                    useProto = WelvilinTunnelServerProtocol.TCP
                    usePort = 1723
                }

                else -> {
                    logger.w("tunnel_server_detector", "MUDEXP_00070: No working server addr/port found.")
                    // Returns from the whole function, skipping the success log.
                    return Triple(WelvilinTunnelServerProtocol.UNKNOWN, -1, false)
                }
            }

            logger.i(
                "tunnel_server_detector",
                "Detected protocol: $useProto, port: $usePort" +
                        serverAddr.hostAddress + ", location: " + serverLocation
            )
            Triple(useProto, usePort, true)
        } catch (e: Exception) {
            logger.e("tunnel_server_detector", "MUDEXP_00071: Error in serverAutoDetect: $e", e)
            // Unexpected errors report port 0, while the no-match and null-address paths report
            // -1.
            Triple(WelvilinTunnelServerProtocol.UNKNOWN, 0, false)
        }
    }
}
