/*
 * Host stand-in for the system VPN device, which Robolectric lacks: a Robolectric shadow
 * of VpnService.Builder whose establish() gives one end of a connected pair of loopback UDP sockets
 * as the interface (datagrams keep IP packet boundaries, as a TUN device does). The test reads and
 * writes the other end, [peer]. Beside it, VpnService.protect(fd) ([ShadowVpnProtect]).
 * src/test/resources/robolectric.properties registers them.
 */
package host

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileDescriptor
import java.net.InetSocketAddress
import java.nio.channels.DatagramChannel
import java.nio.file.Files
import java.nio.file.Paths
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject private lateinit var real: VpnService.Builder

    // The platform parses these with InetAddress.parseNumericAddress, which only Android's libcore
    // has; the stand-in records them instead.
    @Implementation
    protected fun addAddress(address: String, prefix: Int) = real.also { settings += "a,$address,$prefix" }

    @Implementation
    protected fun addRoute(address: String, prefix: Int) = real.also { settings += "r,$address,$prefix" }

    @Implementation
    protected fun addDnsServer(address: String) = real.also { settings += "d,$address" }

    @Implementation
    protected fun establish(): ParcelFileDescriptor? {
        val inside = DatagramChannel.open().bind(InetSocketAddress("127.0.0.1", 0))
        val outside = DatagramChannel.open().bind(InetSocketAddress("127.0.0.1", 0))
        inside.connect(outside.localAddress)
        outside.connect(inside.localAddress)
        peer = outside
        interfaceSettings = settings.toList()
        settings.clear()
        established++
        val fd = field(inside, Class.forName("sun.nio.ch.DatagramChannelImpl"), "fd") as FileDescriptor
        val fdInt = unsafe.getInt(fd, unsafe.objectFieldOffset(FileDescriptor::class.java.getDeclaredField("fd")))
        // Robolectric's ParcelFileDescriptor holds a file; this one answers with the socket instead.
        return object : ParcelFileDescriptor(open(File("/dev/null"), MODE_READ_WRITE)) {
            override fun getFileDescriptor() = fd
            override fun getFd() = fdInt
            override fun close() { inside.close(); super.close() }
        }
    }

    companion object {
        /** The test's end of the last interface established. */
        @Volatile var peer: DatagramChannel? = null
        @Volatile var established = 0
        /** Addresses, routes and DNS servers of the last interface established ("a,10.111.0.2,24"). */
        @Volatile var interfaceSettings = listOf<String>()
        private val settings = java.util.Collections.synchronizedList(mutableListOf<String>())

        // The JDK keeps the descriptor private; sun.misc.Unsafe reads it without --add-opens.
        private val unsafe = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe")
            .apply { isAccessible = true }.get(null) as sun.misc.Unsafe

        private fun field(o: Any, c: Class<*>, name: String): Any? =
            unsafe.getObject(o, unsafe.objectFieldOffset(c.getDeclaredField(name)))
    }
}

/**
 * VpnService.protect(fd), which on Android keeps a socket's traffic out of the VPN (a native call
 * Robolectric lacks). Here the interface routes nothing, so no traffic can loop: it answers whether
 * [fd] is an open socket of this process.
 */
@Implements(VpnService::class)
class ShadowVpnProtect : ShadowVpnService() {
    @Implementation
    protected fun protect(fd: Int): Boolean =
        runCatching { Files.readSymbolicLink(Paths.get("/proc/self/fd/$fd")).toString().startsWith("socket:") }.getOrDefault(false)
}
