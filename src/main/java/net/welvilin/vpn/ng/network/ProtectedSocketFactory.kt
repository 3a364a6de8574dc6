/*
 * Socket factory whose sockets are bound and checked with the protect callback, either on the
 * caller's local address or on any address and port, before the connecting variants connect them
 * with a 5-second timeout. A socket that fails binding, protection or connection is closed before
 * the error is rethrown.
 */
package net.welvilin.vpn.ng.network

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.SocketFactory

// Every socket is bound and passed to protect before it connects.
internal class ProtectedSocketFactory(
    private val protect: (Socket) -> Boolean
) : SocketFactory() {
    /**
     * Port 0 on the wildcard address lets the system choose the port, so even an unconnected
     * socket is bound and protected before the caller connects it.
     */
    override fun createSocket(): Socket = Socket().protectedAt(InetSocketAddress(0))

    override fun createSocket(host: String, port: Int): Socket =
        connect(InetSocketAddress(host, port))

    override fun createSocket(host: InetAddress, port: Int): Socket =
        connect(InetSocketAddress(host, port))

    override fun createSocket(
        host: String,
        port: Int,
        local: InetAddress,
        localPort: Int
    ): Socket = connect(InetSocketAddress(host, port), InetSocketAddress(local, localPort))

    override fun createSocket(
        host: InetAddress,
        port: Int,
        local: InetAddress,
        localPort: Int
    ): Socket = connect(InetSocketAddress(host, port), InetSocketAddress(local, localPort))

    private fun connect(remote: InetSocketAddress, local: InetSocketAddress? = null): Socket {
        // Without a local address this falls back to createSocket(), so both paths share one
        // bind-and-protect step.
        val socket = local?.let { Socket().protectedAt(it) } ?: createSocket()
        return try {
            socket.apply { connect(remote, 5_000) }
        } catch (error: Exception) {
            socket.close()
            throw error
        }
    }

    private fun Socket.protectedAt(address: InetSocketAddress): Socket = try {
        apply {
            bind(address)
            if (!protect(this)) {
                throw IOException("Could not protect authentication socket")
            }
        }
    } catch (error: Exception) {
        close()
        throw error
    }
}
