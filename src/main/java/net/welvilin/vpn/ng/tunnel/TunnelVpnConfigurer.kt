/*
 * Builds and establishes the VPN interface from a space-separated parameter string. It keeps the
 * resulting descriptor and the string that produced it, so a later identical request reuses the
 * open interface. configureVpn turns each token into calls on a fresh VpnInterfaceBuilder from
 * createBuilder, excludes five fixed host routes on SDK 33 and above, closes any earlier interface
 * and then establishes the new one. It reports every outcome as a Pair, 0 with null on success or
 * -1 with a message, rather than throwing. closeInterface clears both stored values, so the next
 * configureVpn call builds anew.
 */
package net.welvilin.vpn.ng.tunnel

import android.app.PendingIntent
import android.content.Context
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.singleton.SingletonLogger

/**
 * createBuilder and sdkInt are injected, so any VpnInterfaceBuilder implementation and platform
 * level can be supplied; sdkInt defaults to the device's Build.VERSION.SDK_INT.
 */
class TunnelVpnConfigurer(
    private val context: Context,
    private val logger: SingletonLogger,
    private val createBuilder: () -> VpnInterfaceBuilder,
    private val sdkInt: () -> Int = { Build.VERSION.SDK_INT },
) {
    // The service doubles as the Context, and each configuration wraps a new VpnService.Builder in
    // AndroidVpnInterfaceBuilder.
    constructor(
        service: VpnService,
        logger: SingletonLogger,
    ) : this(
        context = service,
        logger = logger,
        createBuilder = { AndroidVpnInterfaceBuilder(service.Builder()) },
    )

    // Interface from the last successful establish, or null; it is closed and replaced on
    // reconfiguration and cleared by closeInterface.
    private var iface: ParcelFileDescriptor? = null
    // The parameter string that produced iface, assigned only after establish returns a non-null
    // interface.
    private var vpnParams: String? = null

    // Backticks are required because interface is a Kotlin keyword; this exposes iface read-only.
    val `interface`: ParcelFileDescriptor?
        get() = iface

    /**
     * Configure VPN interface with the given parameters
     */
    fun configureVpn(
        params: String,
        configureIntent: PendingIntent,
    ): Pair<Int, String?> {
        return try {
            // Reuse needs both an open interface and an exactly equal string, so an equivalent
            // list in a different order still rebuilds.
            if (iface != null && params == vpnParams) {
                logger.i("tunnel_vpn_configurer", "Using the previous interface")
                Pair(0, null)
            } else {
                logger.i("tunnel_vpn_configurer", "Configuring VPN with params: $params")

                // Parse the VPN parameters
                val builder: VpnInterfaceBuilder = createBuilder()
                // dropLastWhile trims only trailing empties, so "m,1400 " works, but a double
                // space mid-string leaves an empty token that fails at parts[0] below.
                val parameters = params.split(" ").dropLastWhile { it.isEmpty() }.toTypedArray()

                // Process each parameter
                for (param in parameters) {
                    // Split the parameter into parts
                    val parts = param.split(",").dropLastWhile { it.isEmpty() }.toTypedArray()
                    val option =
                        try {
                            parts[0][0]
                        } catch (e: Exception) {
                            logger.w("tunnel_vpn_configurer", "MUDEXP_00072: Bad parameter: " + param + " reason " + e)
                            return Pair(-1, "Bad parameter: " + param + " reason " + e)
                        }

                    // Options m, p and P are handled here and a, r, d and s in the next block; a
                    // token matches at most one branch, and other letters are skipped without
                    // error.
                    try {
                        if (option == 'm') {
                            // MTU
                            val mtu = parts[1].toInt()
                            // A missing or non-numeric MTU field throws before this call and
                            // returns -1.
                            builder.setMtu(mtu)
                            logger.i("tunnel_vpn_configurer", "Setting MTU: $mtu")
                        } else if (option == 'p') {
                            // Allowed applications
                            for (name in parts) {
                                // Skips only a field exactly equal to "p", so
                                // "p,com.example.a,com.example.b" adds two packages; a
                                // NameNotFoundException from the builder returns -1.
                                if (name != "p") {
                                    builder.addAllowedApplication(name)
                                    logger.i("tunnel_vpn_configurer", "Added the packageName: $name")
                                }
                            }
                        } else if (option == 'P') {
                            // Disallowed applications (reverse per-app mode)
                            for (name in parts) {
                                if (name != "P") {
                                    builder.addDisallowedApplication(name)
                                    logger.i("tunnel_vpn_configurer", "Added the packageName for reverse per-app: $name")
                                }
                            }
                        }
                    } catch (e: Exception) {
                        logger.w("tunnel_vpn_configurer", "MUDEXP_00072: Bad parameter: " + param + " reason " + e)
                        return Pair(-1, "Bad parameter: " + param + " reason " + e)
                    }

                    // Address, route, DNS server or search domain
                    try {
                        if (option == 'a') {
                            // Address
                            val address = parts[1]
                            val prefix = parts[2].toInt()
                            builder.addAddress(address, prefix)
                            logger.i("tunnel_vpn_configurer", "Adding address: $address/$prefix")
                        } else if (option == 'r') {
                            // Route
                            val route = parts[1]
                            val prefix = parts[2].toInt()
                            builder.addRoute(route, prefix)
                            logger.i("tunnel_vpn_configurer", "Adding route: $route/$prefix")
                        } else if (option == 'd') {
                            // DNS server
                            val dns = parts[1]
                            builder.addDnsServer(dns)
                            logger.i("tunnel_vpn_configurer", "Adding DNS server: $dns")
                        } else if (option == 's') {
                            // Search domain
                            val domain = parts[1]
                            builder.addSearchDomain(domain)
                            logger.i("tunnel_vpn_configurer", "Adding search domain: $domain")
                        }
                    } catch (e: Exception) {
                        logger.w("tunnel_vpn_configurer", "MUDEXP_00072: Bad parameter: " + param + " reason " + e)
                        return Pair(-1, "Bad parameter: " + param + " reason " + e)
                    }
                }

                // Exclude the service's own IP addresses
                try {
                    // The platform builder offers excludeRoute only from API 33, so older devices
                    // skip these exclusions and configuration continues.
                    if (sdkInt() >= 33) {
                        try {
                            // The first failing exclusion aborts configuration before any earlier
                            // interface is closed.
                            builder.excludeRoute("203.0.113.1", 32)
                            logger.i("tunnel_vpn_configurer", "Excluding route: 203.0.113.1/32")
                            builder.excludeRoute("203.0.113.2", 32)
                            logger.i("tunnel_vpn_configurer", "Excluding route: 203.0.113.2/32")
                            builder.excludeRoute("203.0.113.3", 32)
                            logger.i("tunnel_vpn_configurer", "Excluding route: 203.0.113.3/32")
                            builder.excludeRoute("203.0.113.4", 32)
                            logger.i("tunnel_vpn_configurer", "Excluding route: 203.0.113.4/32")
                            builder.excludeRoute("203.0.113.5", 32)
                            logger.i("tunnel_vpn_configurer", "Excluding route: 203.0.113.5/32")
                        } catch (e: Exception) {
                            logger.w("tunnel_vpn_configurer", "MUDEXP_00073: builder.excludeRoute() failed: " + e)
                            return Pair(
                                -1,
                                "Failed to exclude " + context.getString(R.string.app_name) + " IP addresses: " + e.message,
                            )
                        }

                        logger.i("tunnel_vpn_configurer", "Excluded examplevpn IP addresses.")
                    }
                } catch (e: Exception) {
                    // Catches failures outside the inner try, such as an exception from the
                    // injected sdkInt.
                    return exceptionResult(e)
                }

                try {
                    // The previous interface is closed before establishing the new one, so if
                    // establish then fails, no interface stays open and iface remains null.
                    if (iface != null) {
                        iface?.close()
                        iface = null
                    }
                } catch (e: Exception) {
                    logger.e("tunnel_vpn_configurer", "MUDEXP_00074: Exception: " + e, e)
                    return Pair(
                        -1,
                        "Failed to close the previous interface: " + e.message,
                    )
                }

                // Establish the VPN interface using the prepared builder
                try {
                    val appName = context.getString(R.string.app_name)
                    // Only UnsupportedOperationException maps to the per-app message; any other
                    // exception reaches the outer catch and exceptionResult.
                    iface = builder.establish(appName, configureIntent)
                } catch (e: UnsupportedOperationException) {
                    logger.e("tunnel_vpn_configurer", "MUDEXP_00075: Failed to set up the per-app mode.", e)
                    return Pair(
                        -1,
                        "Failed to set up the per-app mode: " + e.message,
                    )
                }

                // establish may return null, which counts as failure, and vpnParams keeps its old
                // value.
                if (iface == null) {
                    logger.w("tunnel_vpn_configurer", "MUDEXP_00076: Failed to prepare VPN interface.")
                    return Pair(-1, "Failed to prepare VPN interface")
                }

                // Recorded only after success, which is what the reuse check at the top relies on.
                vpnParams = params
                logger.i("tunnel_vpn_configurer", "New interface established: $params")
                Pair(0, null)
            }
        } catch (e: Exception) {
            exceptionResult(e)
        }
    }

    // Shared fallback that logs with the stack trace and turns an unexpected exception into the -1
    // result.
    private fun exceptionResult(e: Exception): Pair<Int, String?> {
        logger.e("tunnel_vpn_configurer", "MUDEXP_00077: Exception during VPN configuration: " + e, e)
        return Pair(-1, "Exception during VPN configuration: " + e.message)
    }

    /**
     * Close the VPN interface
     */
    fun closeInterface() {
        // Clearing both fields prevents reuse on the next configureVpn call; if close throws, the
        // error is only logged and both fields keep their values.
        try {
            iface?.close()
            iface = null
            vpnParams = null
        } catch (e: Exception) {
            logger.e("tunnel_vpn_configurer", "MUDEXP_00078: Error closing interface: " + e, e)
        }
    }
}
