/*
 * Follows the system default network and calls onChanged when it switches, is lost, or its link
 * properties or key transport and validation flags change. Callbacks run on the main looper. After
 * each new network, the first link properties and capabilities only record a baseline, because
 * onAvailable has already notified. close stops delivery.
 */
package net.welvilin.vpn.ng.publicip

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import java.io.Closeable

class PublicIpNetworkObserver(
    context: Context,
    onChanged: () -> Unit,
) : Closeable {
    private val manager = context.getSystemService(ConnectivityManager::class.java)
    private var network: Network? = null
    private var links: LinkProperties? = null
    /**
     * Five transport flags plus the validated flag, in a fixed order, so list equality detects a
     * change in any of them.
     */
    private var capabilitiesKey: List<Boolean>? = null
    private var closed = false
    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(available: Network) {
            // A repeated onAvailable for the same network does not notify again.
            if (closed || available == network) return
            network = available
            links = null
            capabilitiesKey = null
            onChanged()
        }

        override fun onLost(lost: Network) {
            if (closed || lost != network) return
            network = null
            links = null
            capabilitiesKey = null
            onChanged()
        }

        override fun onLinkPropertiesChanged(changed: Network, properties: LinkProperties) {
            if (closed || changed != network || properties == links) return
            // A null baseline means this is the first report for the network, so it is stored
            // without notifying.
            val shouldNotify = links != null
            links = properties
            if (shouldNotify) onChanged()
        }

        override fun onCapabilitiesChanged(
            changed: Network,
            capabilities: NetworkCapabilities,
        ) {
            if (closed || changed != network) return
            val key = listOf(
                NetworkCapabilities.TRANSPORT_WIFI,
                NetworkCapabilities.TRANSPORT_CELLULAR,
                NetworkCapabilities.TRANSPORT_ETHERNET,
                NetworkCapabilities.TRANSPORT_VPN,
                NetworkCapabilities.TRANSPORT_BLUETOOTH,
            ).map(capabilities::hasTransport) + capabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_VALIDATED,
            )
            val previous = capabilitiesKey
            capabilitiesKey = key
            if (previous != null && previous != key) onChanged()
        }
    }

    init {
        // Delivery on the main thread keeps these fields touched from one thread; a callback
        // already queued can still run after close, which the closed checks ignore.
        manager.registerDefaultNetworkCallback(callback, Handler(Looper.getMainLooper()))
    }

    override fun close() {
        closed = true
        manager.unregisterNetworkCallback(callback)
    }
}
