/*
 * Abstracts the VPN interface builder, so TunnelVpnConfigurer gets a fresh one per configuration
 * through createBuilder and can work with any implementation.
 */
package net.welvilin.vpn.ng.tunnel

import android.app.PendingIntent
import android.content.pm.PackageManager
import android.os.ParcelFileDescriptor
import java.net.UnknownHostException

interface VpnInterfaceBuilder {
    fun setMtu(mtu: Int)

    @Throws(PackageManager.NameNotFoundException::class)
    fun addAllowedApplication(packageName: String)

    @Throws(PackageManager.NameNotFoundException::class)
    fun addDisallowedApplication(packageName: String)

    fun addAddress(
        address: String,
        prefix: Int,
    )

    @Throws(UnknownHostException::class)
    fun excludeRoute(
        address: String,
        prefix: Int,
    )

    fun addRoute(
        address: String,
        prefix: Int,
    )

    fun addDnsServer(address: String)

    fun addSearchDomain(domain: String)

    /**
     * Returns the established descriptor or null; TunnelVpnConfigurer treats null as failure and
     * catches the declared exceptions as a -1 result.
     */
    fun establish(
        session: String,
        intent: PendingIntent,
    ): ParcelFileDescriptor?
}
