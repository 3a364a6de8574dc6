/*
 * Sorts the device's active network into a JourneyNetwork value, based on the capabilities
 * ConnectivityManager reports for it.
 */
package net.welvilin.vpn.ng.diagnostics

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

internal fun journeyNetwork(context: Context): JourneyNetwork {
    val manager = context.getSystemService(ConnectivityManager::class.java) ?: return JourneyNetwork.UNKNOWN
    // No active network means OFFLINE, while a missing manager or missing capabilities mean
    // UNKNOWN.
    val network = manager.activeNetwork ?: return JourneyNetwork.OFFLINE
    val capabilities = manager.getNetworkCapabilities(network) ?: return JourneyNetwork.UNKNOWN

    // The order settles networks with several transports: one with both VPN and Wi-Fi is VPN, and
    // one with both Wi-Fi and cellular is WIFI.
    return when {
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> JourneyNetwork.VPN
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> JourneyNetwork.WIFI
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> JourneyNetwork.CELLULAR
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> JourneyNetwork.ETHERNET
        else -> JourneyNetwork.OTHER
    }
}
