/*
 * Holds routing details for a tunnel: an entry server and an exit server, each with protocol,
 * location, address and port, plus node mode, relay ids and the exit private address.
 */
package net.welvilin.vpn.ng

import java.net.InetAddress
import net.welvilin.vpn.ng.serializable.SerializableSnapshotNodeMode

/**
 * Every property is a var with a default, so an instance can be built empty and filled in later;
 * equality compares all eleven properties.
 */
data class MainTunnelServiceBackendHint(
    var nodeMode: SerializableSnapshotNodeMode = SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_BASIC,
    var entryServerProtocol: WelvilinTunnelServerProtocol = WelvilinTunnelServerProtocol.UNKNOWN,
    var entryServerLocation: String = "",
    var entryServerAddr: InetAddress = InetAddress.getByName("0.0.0.0"),
    var entryServerPort: Int = 0,
    var exitServerProtocol: WelvilinTunnelServerProtocol = WelvilinTunnelServerProtocol.UNKNOWN,
    var exitServerLocation: String = "",
    var exitServerAddr: InetAddress = InetAddress.getByName("0.0.0.0"),
    var exitServerPort: Int = 0,
    var multiPathRelaySids: List<Int> = listOf(),
    var exitServerPrivateIp: String = ""
)
