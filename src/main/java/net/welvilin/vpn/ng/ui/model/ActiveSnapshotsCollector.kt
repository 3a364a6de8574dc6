/*
 * Flow collector that saves the view model's active snapshot state each time a non-empty snapshot
 * list is emitted.
 */
package net.welvilin.vpn.ng.ui.model

import kotlinx.coroutines.flow.FlowCollector

import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig

internal class ActiveSnapshotsCollector(private val viewModel: WelvilinAppViewModel) : FlowCollector<List<SerializableSnapshotConfig>> {
    override suspend fun emit(value: List<SerializableSnapshotConfig>) {
        // An empty list saves nothing.
        if (value.isNotEmpty()) {
            viewModel.saveActiveSnapshotsState()
        }
    }
}
