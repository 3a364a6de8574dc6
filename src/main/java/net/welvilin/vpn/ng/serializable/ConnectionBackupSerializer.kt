/*
 * Maps ConnectionBackup to and from BackupWire and reuses its descriptor, so the encoded form has
 * BackupWire's shape.
 */
package net.welvilin.vpn.ng.serializable

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object ConnectionBackupSerializer : KSerializer<ConnectionBackup> {
    override val descriptor: SerialDescriptor = BackupWire.serializer().descriptor

    override fun serialize(encoder: Encoder, value: ConnectionBackup) {
        // Snapshots with a free VPN server are written in the v2 field; otherwise the legacy field is used.
        val hasLegacyCompatibleSnapshot = value.snapshot.snapshots.none { it.freeVpnServer != null }
        encoder.encodeSerializableValue(
            BackupWire.serializer(),
            BackupWire(
                snapshot = value.snapshot.takeIf { hasLegacyCompatibleSnapshot },
                rttSettings = value.rttSettings,
                snapshotV2 = value.snapshot.takeIf { !hasLegacyCompatibleSnapshot },
            ),
        )
    }

    override fun deserialize(decoder: Decoder): ConnectionBackup {
        val wire = decoder.decodeSerializableValue(BackupWire.serializer())
        // Equal nullness means both fields are present or both are missing, and either case is
        // rejected.
        if ((wire.snapshot == null) == (wire.snapshotV2 == null)) {
            throw SerializationException("Expected exactly one backup snapshot format")
        }
        return ConnectionBackup(
            rttSettings = wire.rttSettings,
            snapshot = wire.snapshotV2 ?: checkNotNull(wire.snapshot),
        )
    }
}
