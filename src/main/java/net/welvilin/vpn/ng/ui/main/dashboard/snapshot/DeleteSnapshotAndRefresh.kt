/*
 * Deletes a snapshot through the view model, waits for it to finish, and reports a failure if the
 * snapshot is still listed afterwards.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot

import androidx.compose.runtime.MutableState
import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig
import net.welvilin.vpn.ng.ui_model.UiModelAppView

internal suspend fun deleteSnapshotAndRefresh(
    viewModel: UiModelAppView,
    snapshot: SerializableSnapshotConfig,
    saveError: String,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        viewModel.deleteSnapshot(snapshot).join()
        // Success is judged by id in the refreshed list: if any entry still has this id, the
        // caller's saveError message is shown.
        if (viewModel.availableSnapshots.value.any { it.id == snapshot.id }) {
            error.value = saveError
        }
    } finally {
        // busy is cleared even if the delete throws, so the caller's UI is not left stuck in a
        // busy state.
        busy.value = false
    }
}
