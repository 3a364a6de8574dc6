/*
 * Serializable enum of four node modes; kotlinx.serialization encodes each value by its constant
 * name by default.
 */
package net.welvilin.vpn.ng.serializable

import kotlinx.serialization.Serializable

@Serializable
enum class SerializableSnapshotNodeMode {
    SERIALIZABLE_SNAPSHOT_NODE_MODE_BASIC,
    SERIALIZABLE_SNAPSHOT_NODE_MODE_SIMPLE_FEC,
    SERIALIZABLE_SNAPSHOT_NODE_MODE_ADVANCED,
    SERIALIZABLE_SNAPSHOT_NODE_MODE_MULTI_PATH
}
