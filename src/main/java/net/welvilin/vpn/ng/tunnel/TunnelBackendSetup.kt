/*
 * Turns a backend hint into tunnel backends by calling the injected addBackend function, chosen by
 * node mode. Basic and simple-FEC modes add only the exit server. Advanced mode adds only the
 * entry server, as a broker type picked from its protocol. Multi-path mode adds the exit server,
 * then up to two relays looked up by SID in the static node list. Broker backends use fixed ports:
 * 18085 for TCP and 7879 for UDP. The class holds no state between calls.
 */
package net.welvilin.vpn.ng.tunnel

import java.net.InetAddress

import net.welvilin.vpn.ng.MainTunnelServiceBackendHint
import net.welvilin.vpn.ng.WelvilinTunnelServerProtocol
import net.welvilin.vpn.ng.serializable.SerializableSnapshotNodeMode
import net.welvilin.vpn.ng.serializable.SerializableStaticNodeItem
import net.welvilin.vpn.ng.singleton.SingletonLogger
import net.welvilin.vpn.ng.singleton.SingletonStaticNodes

class TunnelBackendSetup(
    private val logger: SingletonLogger,
    private val addBackend: (
        TunnelBackendType,
        WelvilinTunnelServerProtocol,
        InetAddress,
        Int,
        MainTunnelServiceBackendHint
    ) -> Unit,
    private val getStaticNode: (Int) -> SerializableStaticNodeItem?
) {
    /**
     * Wires addBackend to the given manager and looks static nodes up by SID in the
     * SingletonStaticNodes instance.
     */
    constructor(logger: SingletonLogger, backendManager: TunnelBackendManager) : this(
        logger = logger,
        addBackend = backendManager::addBackend,
        getStaticNode = SingletonStaticNodes.getInstance()::getStaticNodeBySid
    )

    /**
     * Exceptions from the primary addBackend call in basic, simple-FEC and multi-path modes are
     * not caught and reach the caller, while advanced-mode and relay failures are only logged.
     * Modes not listed below add no backend.
     */
    fun setupBackends(backendHint: MainTunnelServiceBackendHint) {

        when (backendHint.nodeMode) {
            SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_BASIC,
            SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_SIMPLE_FEC -> {
                // Both branches give NORMAL, so the type does not depend on transport, and isTcp
                // only feeds the log line.
                val (isTcp, backendType) = if (backendHint.exitServerProtocol.isTcp) {
                    true to TunnelBackendType.NORMAL
                } else {
                    false to TunnelBackendType.NORMAL
                }
                logger.i(
                    "tunnel_backend_setup",
                    "Adding primary backend: Addr=${backendHint.exitServerAddr}, Port=${backendHint.exitServerPort}, TCP=$isTcp, Type=$backendType"
                )
                addBackend(
                    backendType,
                    backendHint.exitServerProtocol,
                    backendHint.exitServerAddr,
                    backendHint.exitServerPort,
                    backendHint
                )
                return
            }

            SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_ADVANCED -> {
                // Advanced mode connects to the entry server, not the exit server, on a fixed
                // port: a TCP entry gives 18085 and CT_MUDWFP, otherwise 7879 and MUDURD.
                val (isTcp, port, backendType) = if (backendHint.entryServerProtocol.isTcp) {
                    Triple(true, 18085, TunnelBackendType.CT_MUDWFP)
                } else {
                    Triple(false, 7879, TunnelBackendType.MUDURD)
                }
                try {
                    logger.i("tunnel_backend_setup","Adding advanced backend: IP=${backendHint.entryServerAddr}, Port=$port, TCP=$isTcp, Type=$backendType")
                    val protocol = if (isTcp) {
                        WelvilinTunnelServerProtocol.TCP
                    } else {
                        WelvilinTunnelServerProtocol.UDP
                    }
                    addBackend(backendType, protocol, backendHint.entryServerAddr, port, backendHint)
                } catch (e: Exception) {
                    logger.e("tunnel_backend_setup","MUDEXP_00089: Failed to add advanced backend for IP ${backendHint.entryServerAddr}: $e", e)
                }
            }

            SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_MULTI_PATH -> {
                val (isTcp, primaryBackendType) = if (backendHint.exitServerProtocol.isTcp) {
                    true to TunnelBackendType.NORMAL
                } else {
                    false to TunnelBackendType.NORMAL
                }
                logger.i(
                    "tunnel_backend_setup",
                    "Adding primary backend: Addr=${backendHint.exitServerAddr}, Port=${backendHint.exitServerPort}, TCP=$isTcp, Type=$primaryBackendType"
                )
                addBackend(
                    primaryBackendType,
                    backendHint.exitServerProtocol,
                    backendHint.exitServerAddr,
                    backendHint.exitServerPort,
                    backendHint
                )

                logger.i("tunnel_backend_setup","Adding multi-path backends for SIDs: ${backendHint.multiPathRelaySids.size} ${backendHint.multiPathRelaySids.joinToString()}")
                var multiPathBackendCount = 0
                // The counter grows only after addBackend returns, so unknown SIDs and failed
                // relays do not use a slot. For SIDs 5, 9 and 12 with 5 missing, relays 9 and 12
                // are added. Later SIDs are still visited but skipped.
                backendHint.multiPathRelaySids.forEach { sid ->
                    // At most two multi-path relays are added.
                    if (multiPathBackendCount < 2) {
                        val item = getStaticNode(sid.toInt())
                        if (item == null) {
                            logger.w("tunnel_backend_setup", "MUDEXP_00090: Failed to get IP for multi-path SID $sid.")
                        } else {
                            // The condition reads isTcp from the primary exit-server choice,
                            // because the new binding is not yet in scope. Every relay therefore
                            // uses the exit server's transport, with the matching fixed broker
                            // port and type.
                            val (isTcp, port, backendType) = if (isTcp) {
                                Triple(true, 18085, TunnelBackendType.CT_MUDWFP)
                            } else {
                                Triple(false, 7879, TunnelBackendType.MUDURD)
                            }
                            try {
                                // A host name in item.ip may trigger a DNS lookup, and an
                                // unresolvable address throws into the catch below.
                                val inetAddress = InetAddress.getByName(item.ip)
                                logger.i("tunnel_backend_setup","Adding multi-path backend: SID=$sid, IP=${item.ip}, Port=$port, TCP=$isTcp, Type=$backendType")

                                val protocol = if (isTcp) {
                                    WelvilinTunnelServerProtocol.TCP
                                } else {
                                    WelvilinTunnelServerProtocol.UDP
                                }
                                addBackend(backendType, protocol, inetAddress, port, backendHint)
                                multiPathBackendCount++
                            } catch (e: Exception) {
                                logger.e("tunnel_backend_setup","MUDEXP_00091: Failed to add multi-path backend for IP ${item.ip}: $e", e)
                            }
                        }
                    }
                }
            }
        }
    }
}
