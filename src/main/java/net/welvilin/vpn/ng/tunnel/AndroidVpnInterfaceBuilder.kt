/*
 * Adapts the platform VpnService.Builder to VpnInterfaceBuilder, passing each setting straight
 * through. All calls build up on one platform builder, so establish, which sets the session name
 * and configure intent and then opens the interface, comes last. excludeRoute is the only method
 * that checks the Android version first.
 */
package net.welvilin.vpn.ng.tunnel

import android.app.PendingIntent
import android.net.IpPrefix
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import java.net.InetAddress

class AndroidVpnInterfaceBuilder(
    private val builder: VpnService.Builder,
) : VpnInterfaceBuilder {
    override fun setMtu(mtu: Int) {
        builder.setMtu(mtu)
    }

    override fun addAllowedApplication(packageName: String) {
        builder.addAllowedApplication(packageName)
    }

    override fun addDisallowedApplication(packageName: String) {
        builder.addDisallowedApplication(packageName)
    }

    override fun addAddress(address: String, prefix: Int) {
        builder.addAddress(address, prefix)
    }

    override fun addRoute(address: String, prefix: Int) {
        builder.addRoute(address, prefix)
    }

    override fun addDnsServer(address: String) {
        builder.addDnsServer(address)
    }

    override fun addSearchDomain(domain: String) {
        builder.addSearchDomain(domain)
    }

    override fun excludeRoute(address: String, prefix: Int) {
        // Excluding an IpPrefix route exists only from API 33, so callers on older devices get
        // this exception and must catch it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            throw UnsupportedOperationException("Route exclusion requires Android 13 or later")
        }
        builder.excludeRoute(IpPrefix(InetAddress.getByName(address), prefix))
    }

    /**
     * Returns the platform's result as is, including null.
     */
    override fun establish(session: String, intent: PendingIntent): ParcelFileDescriptor? =
        builder.setSession(session).setConfigureIntent(intent).establish()
}
