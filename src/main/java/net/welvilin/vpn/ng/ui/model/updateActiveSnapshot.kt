package net.welvilin.vpn.ng.ui.model

import net.welvilin.vpn.ng.serializable.SerializableSnapshot
import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig

internal fun WelvilinAppViewModel.updateActiveSnapshot(
    finalSnapshots: List<SerializableSnapshotConfig>,
    snapshotData: SerializableSnapshot
) {
    _availableSnapshots.value = finalSnapshots
    // A stored id that no longer matches any snapshot leaves no active snapshot
    val activeId = snapshotData.activeSnapshotId
    _activeSnapshot.value =
        if (activeId != null) {
            finalSnapshots.find { it.id == activeId }
        } else {
            // With no stored id, the first snapshot becomes active; an empty list gives null.
            finalSnapshots.firstOrNull()
        }
}
