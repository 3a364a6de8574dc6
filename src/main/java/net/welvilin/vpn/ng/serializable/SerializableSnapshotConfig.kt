/*
 * Holds a serializable snapshot of connection settings: VPN and node modes, primary and secondary
 * servers, protocol, MTU, per-app selection, plus an optional destination hint and server. Every
 * property has a default, so encoded data that leaves fields out still decodes.
 */
package net.welvilin.vpn.ng.serializable

import java.util.UUID
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The opt-in covers EncodeDefault. A missing id gets a new random UUID on each construction or
 * decode, so two decodes of id-less data produce different ids.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class SerializableSnapshotConfig(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",
    val vpnMode: SerializableSnapshotVpnMode = SerializableSnapshotVpnMode.SERIALIZABLE_SNAPSHOT_VPN_MODE_FULL_VPN,
    val nodeMode: SerializableSnapshotNodeMode = SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_BASIC,
    val selectedPrimaryServer: SerializableStaticNodeInfo = SerializableStaticNodeInfo("Auto"),
    val selectedSecondaryServer: SerializableStaticNodeInfo = SerializableStaticNodeInfo("Auto"),
    val connectionProtocol: String = "AUTO",
    val mtu: Int = 1350,
    val selectedApps: Set<SerializableSnapshotAppSelection> = setOf(),
    val perAppReverseSelection: Boolean = false,
    val destinationHint: SerializableDestinationHint? = null,
    // Written only when a server is set, regardless of the format's default-encoding setting.
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val freeVpnServer: FreeVpnServer? = null,
)
