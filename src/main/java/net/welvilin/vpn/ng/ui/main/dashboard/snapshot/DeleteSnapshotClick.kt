/*
 * Click handler that closes the open menu and stores this snapshot's id in deleteId, doing nothing
 * when editing is not allowed.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot

import androidx.compose.runtime.MutableState
import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig

internal class DeleteSnapshotClick(
    private val editable: Boolean,
    private val snapshot: SerializableSnapshotConfig,
    private val menuId: MutableState<String?>,
    private val deleteId: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        if (editable) {
            menuId.value = null
            // Only the pending id is recorded here; no deletion happens in this handler.
            deleteId.value = snapshot.id
        }
    }
}
