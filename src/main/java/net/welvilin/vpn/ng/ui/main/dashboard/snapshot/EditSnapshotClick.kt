/*
 * Click handler that closes the open menu and passes the snapshot to onEdit, only when editing is
 * allowed.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot

import androidx.compose.runtime.MutableState
import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig

internal class EditSnapshotClick(
    private val editable: Boolean,
    private val onEdit: (SerializableSnapshotConfig) -> Unit,
    private val snapshot: SerializableSnapshotConfig,
    private val menuId: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        if (editable) {
            // The menu is closed first, so it is already dismissed when onEdit runs.
            menuId.value = null
            onEdit(snapshot)
        }
    }
}
