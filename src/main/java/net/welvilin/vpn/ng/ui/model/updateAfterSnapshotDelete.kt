/*
 * Publishes the list left after a delete. If the deleted snapshot was the active one, the first
 * remaining snapshot becomes active. If it was the candidate, the candidate is cleared. The state
 * is then saved.
 */
package net.welvilin.vpn.ng.ui.model

import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig

internal fun WelvilinAppViewModel.updateAfterSnapshotDelete(
    currentList: List<SerializableSnapshotConfig>,
    snapshot: SerializableSnapshotConfig
) {
    _availableSnapshots.value = currentList

    if (_activeSnapshot.value?.id == snapshot.id) {
        _activeSnapshot.value = currentList.firstOrNull()
    }

    if (_candidateSnapshot.value?.id == snapshot.id) {
        clearCandidateSnapshot()
    }

    saveActiveSnapshotsState()
}
