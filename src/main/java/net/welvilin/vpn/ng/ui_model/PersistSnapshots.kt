/*
 * Publishes the snapshot list and selects the active snapshot by id.
 */
package net.welvilin.vpn.ng.ui_model

import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig

suspend fun persistSnapshots(view: UiModelAppView, snapshots: List<SerializableSnapshotConfig>, activeId: String?) {
    view._availableSnapshots.value = snapshots
    // This becomes null when activeId is null or matches no snapshot.
    view._activeSnapshot.value = snapshots.firstOrNull { it.id == activeId }
}
