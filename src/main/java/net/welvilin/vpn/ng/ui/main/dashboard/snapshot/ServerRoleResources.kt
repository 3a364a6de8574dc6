package net.welvilin.vpn.ng.ui.main.dashboard.snapshot

import androidx.annotation.StringRes
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.serializable.SerializableSnapshotNodeMode

/**
 * Name of a node mode as the editor and the saved connections show it.
 */
@StringRes
fun modeTitleResource(nodeMode: SerializableSnapshotNodeMode): Int = when (nodeMode) {
    SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_BASIC -> R.string.node_mode_basic
    SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_SIMPLE_FEC -> R.string.node_mode_simple_fec
    SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_ADVANCED -> R.string.editor_advanced_route
    SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_MULTI_PATH -> R.string.editor_multipath_route
}

/**
 * Title of the primary or secondary server slot. Single-server modes have one slot, so
 * [secondary] changes nothing for them.
 */
@StringRes
fun serverRoleTitleResource(nodeMode: SerializableSnapshotNodeMode, secondary: Boolean): Int = when (nodeMode) {
    SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_ADVANCED ->
        if (secondary) R.string.editor_second_server else R.string.editor_first_server
    // Multipath relays through the primary server and leaves the VPN at the secondary one.
    SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_MULTI_PATH ->
        if (secondary) R.string.editor_exit_server else R.string.editor_via_server
    else -> R.string.snapshot_server_label
}

/**
 * One-line help for the slot that [serverRoleTitleResource] names.
 */
@StringRes
fun serverRoleDescriptionResource(nodeMode: SerializableSnapshotNodeMode, secondary: Boolean): Int = when (nodeMode) {
    SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_ADVANCED ->
        if (secondary) R.string.editor_second_server_help else R.string.editor_first_server_help
    SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_MULTI_PATH ->
        if (secondary) R.string.editor_exit_server_help else R.string.editor_via_server_help
    else -> R.string.editor_server_help
}
