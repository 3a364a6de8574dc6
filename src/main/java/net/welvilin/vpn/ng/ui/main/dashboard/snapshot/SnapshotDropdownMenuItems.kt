/*
 * Emits the Edit and Delete entries of a snapshot's dropdown menu. Each entry has a click handler
 * that closes the menu through the shared menuId state. Delete also records the snapshot in
 * deleteId.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig

@Composable
internal fun ColumnScope.SnapshotDropdownMenuItems(
    editable: Boolean,
    connectionActive: Boolean,
    onEdit: (SerializableSnapshotConfig) -> Unit,
    snapshot: SerializableSnapshotConfig,
    menuId: MutableState<String?>,
    deleteId: MutableState<String?>,
) {
    DropdownMenuItem(
        text = { Text(stringResource(R.string.edit)) },
        onClick = EditSnapshotClick(editable, onEdit, snapshot, menuId),
        enabled = editable,
    )
    // A snapshot can't be deleted while its connection is active.
    val canDelete = editable && !connectionActive
    DropdownMenuItem(
        text = { Text(stringResource(R.string.delete)) },
        onClick = DeleteSnapshotClick(editable, snapshot, menuId, deleteId),
        enabled = canDelete,
    )
}
