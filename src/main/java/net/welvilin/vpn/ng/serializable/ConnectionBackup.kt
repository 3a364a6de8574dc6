/*
 * Backup value pairing rttSettings with a snapshot; its JSON layout comes from
 * ConnectionBackupSerializer.
 */
package net.welvilin.vpn.ng.serializable

import kotlinx.serialization.Serializable

@Serializable(with = ConnectionBackupSerializer::class)
data class ConnectionBackup(
    val rttSettings: SerializableRttSettings,
    val snapshot: SerializableSnapshot,
)
