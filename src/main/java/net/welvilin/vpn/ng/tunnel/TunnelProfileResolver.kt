/*
 * Turns a snapshot config into a filled-in backend hint for the tunnel service, returning null on
 * success or a user-facing error string on the first failed check. resolve refuses free-VPN
 * snapshots, requires the route state to be ready, checks credit access for the node mode and the
 * chosen servers, then sets entry and exit address, protocol and port according to the node mode.
 * An "Auto" location is replaced by the server the current route state picked, and a port of 0
 * hands the choice to the detectServer callback. Hint fields written before an early return stay
 * on the hint, but setTunnelTarget, setNodeMode and recordRoute run only after every earlier check
 * has passed, in that order.
 */
package net.welvilin.vpn.ng.tunnel

import android.content.Context

import java.net.InetAddress

import net.welvilin.vpn.ng.MainTunnelServiceBackendHint
import net.welvilin.vpn.ng.WelvilinTunnelServerProtocol
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.serializable.SerializableSignIn
import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig
import net.welvilin.vpn.ng.serializable.SerializableSnapshotNodeMode
import net.welvilin.vpn.ng.serializable.SerializableStaticNodeItem
import net.welvilin.vpn.ng.serializable.SerializableUserInfo
import net.welvilin.vpn.ng.serializable.hasPaidNodeAccess
import net.welvilin.vpn.ng.serializable.requiresPaidAccess
import net.welvilin.vpn.ng.singleton.SingletonLogger

/**
 * Resolves an upstream [SerializableSnapshotConfig] snapshot into a concrete [MainTunnelServiceBackendHint]
 * by validating the user's selection and consulting the auto-route state.
 */
class TunnelProfileResolver(
    private val context: Context,
    private val logger: SingletonLogger,
    private val currentRoute: () -> AutomaticRouteState,
    private val loadUserInfo: () -> SerializableUserInfo?,
    private val loadSignIn: () -> SerializableSignIn?,
    private val getStaticNodes: () -> List<SerializableStaticNodeItem>,
    private val detectServer: (InetAddress, String) -> Triple<WelvilinTunnelServerProtocol, Int, Boolean>,
    private val setTunnelTarget: (String) -> Boolean,
    private val setNodeMode: (Boolean, Boolean) -> Unit,
    private val recordRoute: (TunnelRouteInfo) -> Unit,
) {
    /** Returns true if the stored user info matches the signed-in user and grants paid node access. */
    private fun isCreditsValid(): Boolean {
        // Any exception from either loader counts as no access, and a uid or username mismatch
        // also fails, so user info stored for a different account than the signed-in one does not
        // grant paid access.
        return try {
            val userInfoUser = loadUserInfo()?.user ?: return false
            val signInUser = loadSignIn()?.user ?: return false
            userInfoUser.uid == signInUser.uid &&
                userInfoUser.username == signInUser.username &&
                userInfoUser.hasPaidNodeAccess
        } catch (e: Exception) {
            logger.w("tunnel", "MUDEXP_00309: Failed to load user info for credit validation: $e")
            false
        }
    }

    /** Returns true if the server location is a PBE server. */
    private fun isPbeServer(serverLocation: String): Boolean =
        serverLocation.contains("PBE")

    /** Returns true if the server is enabled for the current user. */
    private fun isServerEnabled(serverLocation: String): Boolean =
        serverLocation == "Auto" || isPbeServer(serverLocation) || isCreditsValid()

    /**
     * Returns the message of the first failing check, or null: paid node mode first, then the
     * primary location, then the secondary location only in advanced or multi-path mode. "Auto"
     * passes here, so resolve checks auto-picked servers again after the route lookup. Example:
     * basic mode with primary "Auto" and no credits passes unless the mode itself needs paid
     * access, and the secondary is never looked at.
     */
    private fun validateServerSelection(activeSnapshot: SerializableSnapshotConfig): String? {
        val requiresPaidAccess = activeSnapshot.nodeMode.requiresPaidAccess
        if (requiresPaidAccess && !isCreditsValid()) {
            return context.getString(R.string.connection_basic_only_description)
        }

        if (!isServerEnabled(activeSnapshot.selectedPrimaryServer.location)) {
            return context.getString(
                R.string.error_primary_server_requires_credits,
                activeSnapshot.selectedPrimaryServer.location,
            )
        }

        if (activeSnapshot.nodeMode == SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_ADVANCED ||
            activeSnapshot.nodeMode == SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_MULTI_PATH
        ) {
            if (!isServerEnabled(activeSnapshot.selectedSecondaryServer.location)) {
                return context.getString(
                    R.string.error_secondary_server_requires_credits,
                    activeSnapshot.selectedSecondaryServer.location,
                )
            }
        }
        return null
    }

    /**
     * Applies the snapshot's validated config and resolved route state to the backend hint.
     *
     * Returns `null` on success, or an error message on failure.
     */
    fun resolve(
        activeSnapshot: SerializableSnapshotConfig,
        backendHint: MainTunnelServiceBackendHint,
    ): String? {
        // A snapshot that carries a free VPN server is always refused with the free-VPN failure
        // message before any other work.
        if (activeSnapshot.freeVpnServer != null) {
            return context.getString(R.string.free_vpn_connection_failed)
        }

        // The route state is read once, so every Auto lookup below uses the same routes; routes
        // may still be null after the readiness check, and each Auto branch tests for that.
        val state = currentRoute()
        if (!state.isReadyFor(activeSnapshot)) {
            return context.getString(R.string.auto_route_not_ready)
        }
        val routes = state.routesFor(activeSnapshot)

        logger.i("tunnel", "Setting server params for activeSnapshot: $activeSnapshot")

        // Validation runs after the readiness check, so an unready route is reported before any
        // credit problem.
        val serverValidationError = validateServerSelection(activeSnapshot)
        if (serverValidationError != null) {
            logger.w("tunnel", "MUDEXP_00315: Server validation failed: $serverValidationError")
            return serverValidationError
        }

        backendHint.nodeMode = activeSnapshot.nodeMode

        when (activeSnapshot.nodeMode) {
            SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_BASIC,
            SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_SIMPLE_FEC -> {
                val selectedServer = activeSnapshot.selectedPrimaryServer
                // Starting protocol taken from the connection string; the SimpleFEC override or
                // auto-detection below may replace it.
                backendHint.exitServerProtocol = WelvilinTunnelServerProtocol.fromConnectionProtocol(activeSnapshot.connectionProtocol)

                // An Auto primary is replaced by the route's primary server, which is checked for
                // credits here because validateServerSelection let "Auto" through.
                if (selectedServer.location == "Auto") {
                    if (routes == null) {
                        return context.getString(R.string.auto_route_not_ready)
                    }
                    val autoSelected = routes.primaryServer
                    if (autoSelected != null) {
                        if (!isServerEnabled(autoSelected.location)) {
                            logger.w(
                                "tunnel",
                                "MUDEXP_00310: Auto-selected server '${autoSelected.location}' requires valid credits",
                            )
                            return context.getString(
                                R.string.error_auto_selected_server_requires_credits,
                                autoSelected.location,
                            )
                        }
                        backendHint.exitServerAddr = InetAddress.getByName(autoSelected.ip)
                        backendHint.exitServerLocation = autoSelected.location
                    } else {
                        return context.getString(R.string.auto_route_not_ready)
                    }
                } else {
                    backendHint.exitServerAddr = InetAddress.getByName(selectedServer.ip)
                    backendHint.exitServerLocation = selectedServer.location
                }

                // Port chosen from the connection protocol string: "AUTO" gives 0, which triggers
                // detection below, and any unknown string gives -1, which the final check rejects.
                // Example: "TCP_HTTPS" gives 443, "UDP_DNS" gives 53.
                backendHint.exitServerPort = when (activeSnapshot.connectionProtocol) {
                    "UDP" -> 10008
                    "UDP_P500" -> 500
                    "UDP_P10006" -> 10006
                    "TCP" -> 10008
                    "TCP_P1723" -> 1723
                    "TCP_HTTPS" -> 443
                    "TCP_P10006" -> 10006
                    "UDP_DNS" -> 53
                    "AUTO" -> 0
                    else -> -1
                }

                // This override comes after the port table, so SimpleFEC always ends with UDP and
                // port 10023, and because the port is no longer 0, detection is skipped even for
                // "AUTO".
                if (activeSnapshot.nodeMode == SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_SIMPLE_FEC) {
                    backendHint.exitServerProtocol = WelvilinTunnelServerProtocol.UDP
                    backendHint.exitServerPort = 10023
                    logger.i(
                        "tunnel",
                        "To use SimpleFEC feature, override server protocol and port to UDP and 10023 respectively.",
                    )
                }

                // Detection receives the exit address and location already resolved above; on
                // success its protocol and port replace the table values.
                if (backendHint.exitServerPort == 0) {
                    val (protocolDetected, portDetected, autoDetectSuccess) = detectServer(
                        backendHint.exitServerAddr,
                        backendHint.exitServerLocation,
                    )
                    if (!autoDetectSuccess) {
                        val msg = "Server auto-detect failed."
                        logger.w("tunnel", "MUDEXP_00005: $msg")
                        return msg
                    }
                    backendHint.exitServerProtocol = protocolDetected
                    backendHint.exitServerPort = portDetected
                }
            }

            // Relay modes use the primary server as the entry hop and the secondary server as the
            // exit hop.
            SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_ADVANCED,
            SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_MULTI_PATH -> {
                val primaryServerInfo = activeSnapshot.selectedPrimaryServer
                // The entry hop uses the same connection string as the exit hop; only the exit
                // port is derived below.
                backendHint.entryServerProtocol = WelvilinTunnelServerProtocol.fromConnectionProtocol(activeSnapshot.connectionProtocol)

                if (primaryServerInfo.location == "Auto") {
                    if (routes == null) {
                        return context.getString(R.string.auto_route_not_ready)
                    }
                    val autoSelected = routes.primaryServer
                    if (autoSelected != null) {
                        if (!isServerEnabled(autoSelected.location)) {
                            logger.w(
                                "tunnel",
                                "MUDEXP_00311: Auto-selected primary server '${autoSelected.location}' requires valid credits",
                            )
                            return context.getString(
                                R.string.error_auto_selected_primary_server_requires_credits,
                                autoSelected.location,
                            )
                        }
                        backendHint.entryServerAddr = InetAddress.getByName(autoSelected.ip)
                        backendHint.entryServerLocation = autoSelected.location
                    } else {
                        return context.getString(R.string.auto_route_not_ready)
                    }
                } else {
                    backendHint.entryServerAddr = InetAddress.getByName(primaryServerInfo.ip)
                    backendHint.entryServerLocation = primaryServerInfo.location
                }

                backendHint.exitServerProtocol = WelvilinTunnelServerProtocol.fromConnectionProtocol(activeSnapshot.connectionProtocol)

                val secondaryServerInfo = activeSnapshot.selectedSecondaryServer
                // An Auto secondary takes the route's secondary server and gets its own credit
                // check, separate from the primary's.
                if (secondaryServerInfo.location == "Auto") {
                    if (routes == null) {
                        return context.getString(R.string.auto_route_not_ready)
                    }
                    val autoSelected = routes.secondaryServer
                    if (autoSelected != null) {
                        if (!isServerEnabled(autoSelected.location)) {
                            logger.w(
                                "tunnel",
                                "MUDEXP_00312: Auto-selected secondary server '${autoSelected.location}' requires valid credits",
                            )
                            return context.getString(
                                R.string.error_auto_selected_secondary_server_requires_credits,
                                autoSelected.location,
                            )
                        }
                        backendHint.exitServerAddr = InetAddress.getByName(autoSelected.ip)
                        backendHint.exitServerLocation = autoSelected.location
                    } else {
                        return context.getString(R.string.auto_route_not_ready)
                    }
                } else {
                    backendHint.exitServerAddr = InetAddress.getByName(secondaryServerInfo.ip)
                    backendHint.exitServerLocation = secondaryServerInfo.location
                }

                if (activeSnapshot.nodeMode == SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_MULTI_PATH) {
                    // Only multi-path copies relay sids; routes can be null here only when neither
                    // server is Auto, and then the list is empty.
                    backendHint.multiPathRelaySids = routes?.multiPathRelaySids ?: emptyList()
                }

                // Same table as the single-hop branch, applied to the exit hop only; no entry port
                // is set in this method.
                backendHint.exitServerPort = when (activeSnapshot.connectionProtocol) {
                    "UDP" -> 10008
                    "UDP_P500" -> 500
                    "UDP_P10006" -> 10006
                    "TCP" -> 10008
                    "TCP_P1723" -> 1723
                    "TCP_HTTPS" -> 443
                    "TCP_P10006" -> 10006
                    "UDP_DNS" -> 53
                    "AUTO" -> 0
                    else -> -1
                }

                if (backendHint.exitServerPort == 0) {
                    val (protocolDetected, portDetected, autoDetectSuccess) = detectServer(
                        backendHint.exitServerAddr,
                        backendHint.exitServerLocation,
                    )
                    if (!autoDetectSuccess) {
                        val msg = "Server auto-detect failed."
                        logger.w("tunnel", "MUDEXP_00010: $msg")
                        return msg
                    }
                    backendHint.exitServerProtocol = protocolDetected
                    backendHint.exitServerPort = portDetected
                }
            }
        }

        // Last gate for both branches: an UNKNOWN exit protocol or a -1 port ends the call with a
        // plain English message, not a string resource.
        if (backendHint.exitServerProtocol == WelvilinTunnelServerProtocol.UNKNOWN ||
            backendHint.exitServerPort == -1
        ) {
            logger.w(
                "tunnel",
                "MUDEXP_00011: Failed to set server params: protocol ${backendHint.exitServerProtocol}, port ${backendHint.exitServerPort}, addr ${backendHint.exitServerAddr}",
            )
            return "Failed to set server params."
        }
        val shouldConfigureRelay = activeSnapshot.nodeMode == SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_ADVANCED ||
            activeSnapshot.nodeMode == SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_MULTI_PATH

        // Whenever the route state holds a server for the relevant hop, it is used in place of the
        // snapshot's selection; the exit hop is the secondary in relay modes and the primary
        // otherwise.
        val routeServer = if (shouldConfigureRelay) {
            routes?.secondaryServer ?: activeSnapshot.selectedSecondaryServer
        } else {
            routes?.primaryServer ?: activeSnapshot.selectedPrimaryServer
        }
        // A blank private IP falls back to the static node with the same sid; if none matches, an
        // empty string is passed on.
        val privateIp = routeServer.privateIP.ifBlank {
            getStaticNodes().firstOrNull { it.sid == routeServer.sid }?.privateIP.orEmpty()
        }

        // A false result stops here, before the private IP is stored, the node mode is set or the
        // route is recorded.
        if (!setTunnelTarget(privateIp)) {
            return context.getString(R.string.failed_to_prepare_vpn)
        }

        backendHint.exitServerPrivateIp = privateIp

        // In relay modes an entry protocol still UNKNOWN is copied from the exit protocol, which
        // may by now come from detection.
        if (shouldConfigureRelay && backendHint.entryServerProtocol == WelvilinTunnelServerProtocol.UNKNOWN) {
            backendHint.entryServerProtocol = backendHint.exitServerProtocol
        }

        // The first flag means multi-path and the second means advanced, so basic and SimpleFEC
        // both pass false, false.
        setNodeMode(
            activeSnapshot.nodeMode == SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_MULTI_PATH,
            activeSnapshot.nodeMode == SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_ADVANCED,
        )
        // The route is recorded only on full success, right before the null result.
        recordRoute(backendHint.routeInfo(activeSnapshot.vpnMode))
        return null
    }
}
