/*
 * Flow collector that saves active snapshot state when a non-null snapshot arrives. A null value,
 * or an empty available snapshot list in the view model, skips the save.
 */
package net.welvilin.vpn.ng.ui.model

import kotlinx.coroutines.flow.FlowCollector

import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig

internal class AvailableSnapshotCollector(private val viewModel: WelvilinAppViewModel) : FlowCollector<SerializableSnapshotConfig?> {
    override suspend fun emit(value: SerializableSnapshotConfig?) {
        if (value != null && viewModel._availableSnapshots.value.isNotEmpty()) {
            viewModel.saveActiveSnapshotsState()
        }
    }
}
