/*
 * Converts a SerializableSnapshot to and from JSON bytes for local storage. On read it accepts
 * three shapes: an object wrapped under the versioned key, a bare snapshot object, or a bare array
 * of snapshot configs. encode writes one of the first two shapes, and decode reports whether an
 * unwrapped payload should be rewritten.
 */
package net.welvilin.vpn.ng.serializable

import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement

object LocalSnapshotStorage {
    private const val VERSIONED_SNAPSHOT = "snapshot_v2"

    /**
     * ignoreUnknownKeys lets extra fields in stored JSON be skipped, and encodeDefaults writes
     * default-valued fields out too.
     */
    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * needsMigration is true only for unwrapped data holding a config with freeVpnServer set,
     * which encode would now wrap.
     */
    data class Decoded(
        val snapshot: SerializableSnapshot,
        val needsMigration: Boolean = false,
    )

    fun encode(snapshot: SerializableSnapshot): ByteArray {
        // Snapshots referencing a free VPN server are stored under the versioned key.
        return if (snapshot.snapshots.any { it.freeVpnServer != null }) {
            val wrapper = buildJsonObject {
                put(VERSIONED_SNAPSHOT, json.encodeToJsonElement(snapshot))
            }
            json.encodeToString(wrapper).toByteArray()
        } else {
            json.encodeToString(snapshot).toByteArray()
        }
    }

    fun decode(content: String): Decoded {
        val root = json.parseToJsonElement(content)
        // An array is read as the config list alone, so the other snapshot fields take their
        // constructor defaults. Any other top-level value throws.
        val snapshot = when (root) {
            is JsonObject -> {
                when {
                    root.containsKey(VERSIONED_SNAPSHOT) -> {
                        // A wrapper that also carries top-level snapshot fields is rejected rather
                        // than letting either copy win.
                        if (root.containsKey("snapshots") || root.containsKey("activeSnapshotId")) {
                            throw SerializationException("Ambiguous local snapshot format")
                        }
                        val snapshot = json.decodeFromJsonElement<SerializableSnapshot>(
                            root.getValue(VERSIONED_SNAPSHOT)
                        )
                        // The early return skips the migration check, since wrapped data already
                        // has the shape encode writes.
                        return Decoded(snapshot = snapshot)
                    }
                    else -> json.decodeFromJsonElement<SerializableSnapshot>(root)
                }
            }
            is JsonArray -> SerializableSnapshot(
                snapshots = json.decodeFromJsonElement(
                    ListSerializer(SerializableSnapshotConfig.serializer()),
                    root,
                ),
            )
            else -> throw SerializationException("Invalid local snapshot format")
        }

        // A bare object whose single config has freeVpnServer set yields needsMigration true.
        return Decoded(
            snapshot = snapshot,
            needsMigration = snapshot.snapshots.any { it.freeVpnServer != null },
        )
    }
}
