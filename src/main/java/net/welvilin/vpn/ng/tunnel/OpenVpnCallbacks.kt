package net.welvilin.vpn.ng.tunnel

/**
 * Called by the native OpenVPN engine on its own thread. The method names and signatures are
 * looked up from native code, so they must not change.
 */
internal interface OpenVpnCallbacks {
    /**
     * Exempts the engine's socket from the VPN.
     */
    fun nativeProtect(fd: Int): Boolean

    fun nativeBeginInterface(): Boolean

    fun nativeAddAddress(address: String, prefix: Int): Boolean

    fun nativeAddDns(address: String): Boolean

    fun nativeAddDomain(domain: String): Boolean

    fun nativeSetMtu(mtu: Int): Boolean

    /**
     * Returns the tunnel descriptor, owned by native code from then on, or -1.
     */
    fun nativeEstablish(): Int

    fun nativeTeardown(disconnect: Boolean)

    /**
     * name is an engine event such as CONNECTED or AUTH_FAILED.
     */
    fun nativeEvent(name: String)

    /**
     * Cumulative received and sent byte counts.
     */
    fun nativeStats(rx: Long, tx: Long)
}
