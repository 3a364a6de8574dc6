/*
 * Turns a MainTunnelServiceBackendHint into backends registered with the shared manager, choosing
 * targets by the hint's node mode. Basic and simple-FEC modes add one backend aimed at the exit
 * server. Advanced mode adds one broker backend aimed at the entry server on a fixed port.
 * Multi-path mode adds the exit-server backend and then up to two broker backends whose IPs come
 * from the static node table by SID. setupBackends only appends, so calling it twice on one
 * manager doubles the list, and the order of additions sets the selection order in the manager.
 */
package net.welvilin.vpn.ng.tunnel_service

import java.net.InetAddress
import net.welvilin.vpn.ng.MainTunnelServiceBackendHint
import net.welvilin.vpn.ng.WelvilinTunnelServerProtocol
import net.welvilin.vpn.ng.serializable.SerializableSnapshotNodeMode
import net.welvilin.vpn.ng.singleton.WelvilinSingletonLogger
import net.welvilin.vpn.ng.singleton.WelvilinSingletonStaticNodes

class WelvilinTunnelBackendSetup(
    private val logger: WelvilinSingletonLogger,
    private val backendManager: WelvilinTunnelBackendManager
) {

    private val staticNodes = WelvilinSingletonStaticNodes.getInstance()

    // SETUP BACKENDS
    fun setupBackends(backendHint: MainTunnelServiceBackendHint) {
        when (backendHint.nodeMode) {
            SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_BASIC,
            SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_SIMPLE_FEC -> {
                // Both branches give NORMAL, so preferTcp only feeds the log line; the backend's
                // protocol comes straight from exitServerProtocol.
                val (preferTcp, backendType) = if (backendHint.exitServerProtocol.isTcp()) {
                    Pair(true, WelvilinTunnelBackendType.NORMAL)
                } else {
                    Pair(false, WelvilinTunnelBackendType.NORMAL)
                }
                this.logger.i(
                    "tunnel_backend_setup", "Adding primary backend: " +
                            "Addr=${backendHint.exitServerAddr}, Port=${backendHint.exitServerPort}, " +
                            "TCP=$preferTcp, Type=$backendType"
                )
                this.backendManager.addBackend(
                    backendType,
                    backendHint.exitServerProtocol,
                    backendHint.exitServerAddr,
                    backendHint.exitServerPort,
                    backendHint
                )
            }

            SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_ADVANCED -> {
                // The entry server's protocol picks the broker: TCP maps to CT_MUDWFP on port
                // 18085, and anything else maps to MUDURD on port 7879; the hint's own entry port
                // is not used.
                val (preferTcp, port, backendType) = if (backendHint.entryServerProtocol.isTcp()) {
                    Triple(true, 18085, WelvilinTunnelBackendType.CT_MUDWFP)
                } else {
                    Triple(false, 7879, WelvilinTunnelBackendType.MUDURD)
                }
                // addBackend already logs IOException itself, so this catch only handles other
                // exception types.
                try {
                    this.logger.i(
                        "tunnel_backend_setup", "Adding advanced backend: " +
                                "IP=${backendHint.entryServerAddr
                                }, Port=${port}, " +
                                "TCP=${preferTcp}, Type=${backendType}"
                    )
                    this.backendManager.addBackend(
                        backendType,
                        if (preferTcp) WelvilinTunnelServerProtocol.TCP
                        else WelvilinTunnelServerProtocol.UDP,
                        backendHint.entryServerAddr,
                        port,
                        backendHint
                    )
                } catch (e: Exception) {
                    this.logger.e(
                        "tunnel_backend_setup", "MUDEXP_00089: Failed to add advanced backend for IP ${
                            backendHint.entryServerAddr}: $e", e
                    )
                }
            }

            SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_MULTI_PATH -> {
                // Primary backend follows the exit server protocol
                val (preferTcp, backendType) = if (backendHint.exitServerProtocol.isTcp()) {
                    Pair(true, WelvilinTunnelBackendType.NORMAL)
                } else {
                    Pair(false, WelvilinTunnelBackendType.NORMAL)
                }
                this.logger.i("tunnel_backend_setup", "Adding primary backend: " +
                        "Addr=${backendHint.exitServerAddr}, Port=${backendHint.exitServerPort}, " +
                        "TCP=${preferTcp}, Type=${backendType}")
                this.backendManager.addBackend(
                    backendType,
                    backendHint.exitServerProtocol,
                    backendHint.exitServerAddr,
                    backendHint.exitServerPort,
                    backendHint
                )

                // Add multi-path backends (limit to 2 additional)
                this.logger.i("tunnel_backend_setup",
                    "Adding multi-path backends for SIDs: " +
                            "${backendHint.recommendedPaths.size} " +
                            "${backendHint.recommendedPaths.joinToString()}"
                )
                var added = 0
                // drop(1) skips the first recommended path, and at most two more backends are
                // added. For example, with paths A, B, C and D, B and C are tried first, and D is
                // tried only if B or C is skipped for a missing IP or an exception.
                for (sid in backendHint.recommendedPaths.drop(1)) {
                    if (added >= 2) {
                        break
                    }
                    // A SID with no static node entry is logged and skipped without counting
                    // toward the limit of two.
                    val ip = this.staticNodes.getStaticNodeBySid(sid = sid.pathSidPrimary)
                    if (ip == null) {
                        this.logger.w(
                            "tunnel_backend_setup",
                            "MUDEXP_00090: Failed to get IP for multi-path SID ${sid.pathSidPrimary}."
                        )
                        continue
                    }

                    // The right-hand preferTcp is still the outer one from the exit protocol,
                    // because the new name is not in scope until this declaration completes.
                    // Multi-path brokers therefore follow the exit server's protocol: TCP gives
                    // CT_MUDWFP on 18085, otherwise MUDURD on 7879.
                    val (preferTcp, port, backendType) = if (preferTcp) {
                        Triple(true, 18085, WelvilinTunnelBackendType.CT_MUDWFP)
                    } else {
                        Triple(false, 7879, WelvilinTunnelBackendType.MUDURD)
                    }
                    try {
                        // getByName may do a DNS lookup when ip.ip is a host name, and throws
                        // UnknownHostException if it cannot resolve; the catch below logs that and
                        // moves on without counting.
                        val addr = InetAddress.getByName(ip.ip)
                        this.logger.i("tunnel_backend_setup", "Adding multi-path backend: " +
                                "SID=${sid.pathSidPrimary}, IP=${ip.ip}, Port=${port}, TCP=${preferTcp}, " +
                                "Type=${backendType}"
                        )
                        this.backendManager.addBackend(
                            backendType,
                            if (preferTcp) WelvilinTunnelServerProtocol.TCP else WelvilinTunnelServerProtocol.UDP,
                            addr, port, backendHint
                        )
                        // The count rises once addBackend returns, whether or not the backend list
                        // grew, since addBackend swallows IOException.
                        added++
                    } catch (e: Exception) {
                        this.logger.e(
                            "tunnel_backend_setup",
                            "MUDEXP_00091: Failed to add multi-path backend for IP ${ip.ip}: $e",
                            e
                        )
                    }
                }
            }
        }
    }
}
