package net.welvilin.vpn.ng.diagnostics

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.InetAddress

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import net.welvilin.vpn.ng.publicip.PublicIpApi
import net.welvilin.vpn.ng.publicip.PublicIpResult
import net.welvilin.vpn.ng.tunnel.TunnelStatus

import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * The device side of the connection check: the default network's state and one public IP lookup.
 */
internal class AndroidDiagnosticProbe(private val context: Context) {
    private val api = PublicIpApi(PUBLIC_IP_URL)

    fun contextFor(vpn: TunnelStatus): DiagnosticContext {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        val capabilities = manager?.activeNetwork?.let(manager::getNetworkCapabilities)
        return DiagnosticContext(
            hasNetwork = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true,
            captivePortal = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL) == true,
            vpn = vpn,
        )
    }

    /**
     * Resolves the lookup host first and calls onResolved once that works, so a failure after it
     * is a web failure rather than a DNS one.
     */
    suspend fun fetch(onResolved: () -> Unit): PublicIpResult {
        withContext(Dispatchers.IO) { InetAddress.getAllByName(PUBLIC_IP_URL.toHttpUrl().host) }
        onResolved()
        return api.fetch()
    }

    private companion object {
        const val PUBLIC_IP_URL = "https://myip.service.example/api/myip"
    }
}
