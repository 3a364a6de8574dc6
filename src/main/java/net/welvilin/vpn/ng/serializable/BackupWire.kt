/*
 * Wire shape of a backup: rttSettings plus a snapshot under either the default key or
 * "snapshot_v2".
 */
package net.welvilin.vpn.ng.serializable

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class BackupWire(
    val snapshot: SerializableSnapshot? = null,
    val rttSettings: SerializableRttSettings,
    @SerialName("snapshot_v2")
    val snapshotV2: SerializableSnapshot? = null,
)
