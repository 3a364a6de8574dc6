/*
 * Publishes loaded snapshots to the view state. The final config list becomes the available
 * snapshots, then the active config becomes the active snapshot.
 */
package net.welvilin.vpn.ng.ui_model

import net.welvilin.vpn.ng.serializable.SerializableSnapshot
import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig

private class LoadSnapshotsUpdate(
    private val view: UiModelAppView,
    private val finalSnapshots: List<SerializableSnapshotConfig>,
    private val snapshotData: SerializableSnapshot,
) {
    fun invoke() {
        view._availableSnapshots.value = finalSnapshots
        view._activeSnapshot.value = snapshotData.activeConfig()
    }
}
