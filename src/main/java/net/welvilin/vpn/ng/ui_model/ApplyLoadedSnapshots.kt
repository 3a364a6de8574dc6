/*
 * Publishes loaded snapshot configs to view state and picks the active one: the stored active id
 * if set, otherwise the first entry.
 */
package net.welvilin.vpn.ng.ui_model

import net.welvilin.vpn.ng.serializable.SerializableSnapshot
import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig

internal fun UiModelAppView.applyLoadedSnapshots(
    finalSnapshots: List<SerializableSnapshotConfig>,
    snapshotData: SerializableSnapshot,
) {
    _availableSnapshots.value = finalSnapshots
    val activeSnapId = snapshotData.activeSnapshotId
    _activeSnapshot.value = if (activeSnapId != null) {
        // An id matching no entry leaves the active snapshot null.
        finalSnapshots.find { it.id == activeSnapId }
    } else {
        finalSnapshots.firstOrNull()
    }
}
