/*
 * Serializable choice between the two snapshot VPN modes, full or per-app.
 */
package net.welvilin.vpn.ng.serializable

import kotlinx.serialization.Serializable

@Serializable
enum class SerializableSnapshotVpnMode {
    SERIALIZABLE_SNAPSHOT_VPN_MODE_FULL_VPN,

    SERIALIZABLE_SNAPSHOT_VPN_MODE_PER_APP_VPN
}
