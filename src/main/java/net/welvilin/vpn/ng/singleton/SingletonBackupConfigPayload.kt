/*
 * Pairs a snapshot with RTT settings for serialization; both are required when decoding because
 * neither has a default.
 */
package net.welvilin.vpn.ng.singleton

import kotlinx.serialization.Serializable
import net.welvilin.vpn.ng.serializable.SerializableRttSettings
import net.welvilin.vpn.ng.serializable.SerializableSnapshot

@Serializable
data class SingletonBackupConfigPayload(
    val snapshot: SerializableSnapshot,
    val rttSettings: SerializableRttSettings
)
