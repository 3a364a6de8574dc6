/*
 * Binds native functions, loading the library once on first use. create returns the handle that
 * connect, stop and destroy take.
 */
package net.welvilin.vpn.ng.tunnel

internal object OpenVpnNative {
    init {
        System.loadLibrary("openvpn3_core")
    }

    external fun versions(): String

    external fun create(callbacks: OpenVpnCallbacks): Long

    external fun connect(handle: Long, profile: ByteArray): Int

    external fun stop(handle: Long)

    external fun destroy(handle: Long)
}
