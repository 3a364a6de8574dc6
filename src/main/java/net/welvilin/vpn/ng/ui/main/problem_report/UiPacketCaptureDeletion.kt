/*
 * Builds, inside a composable, the delete action for packet captures and reports each outcome
 * through a snackbar. Each call launches a coroutine that marks the action busy while the view
 * model deletes, then offers an undo, and hands the deleted file back to the view model once the
 * snackbar ends.
 */
package net.welvilin.vpn.ng.ui.main.problem_report

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

import kotlinx.coroutines.launch

import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.tunnel.PacketCaptureFile
import net.welvilin.vpn.ng.ui_model.UiModelAppView

@Composable
fun rememberPacketCaptureDeletion(
    viewModel: UiModelAppView,
    snackbar: SnackbarHostState
): PacketDeletion {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Remembered across recompositions, and read at the return, so the caller recomposes when it
    // flips.
    var busy by remember { mutableStateOf(false) }
    val delete = { capture: PacketCaptureFile ->
        if (!busy) {
            // Calls made while a deletion is running start nothing.
            scope.launch {
                // showSnackbar queues behind any current snackbar, so dismissing it first shows
                // this result at once and ends an earlier undo offer.
                snackbar.currentSnackbarData?.dismiss()
                busy = true
                val deletedFile = try {
                    viewModel.deletePacketCapture(capture)
                } finally {
                    // Cleared before any snackbar appears, and also if the view model throws.
                    busy = false
                }
                // A null result means the deletion failed, so there is nothing to undo or finish.
                if (deletedFile == null) {
                    snackbar.showSnackbar(context.getString(R.string.capture_delete_failed))
                } else {
                    // The deletion stays undoable until the snackbar is gone
                    try {
                        val result = snackbar.showSnackbar(
                            message = context.getString(R.string.capture_deleted),
                            actionLabel = context.getString(R.string.workflow_undo),
                            duration = SnackbarDuration.Long
                        )
                        // Only a tap on Undo restores the file, and a dismissal or timeout leaves
                        // it deleted.
                        if (result == SnackbarResult.ActionPerformed) {
                            // A false return means the restore failed, and it is reported with the
                            // same failure text.
                            if (!viewModel.undoPacketCaptureDelete(deletedFile)) {
                                snackbar.showSnackbar(context.getString(R.string.capture_delete_failed))
                            }
                        }
                    } finally {
                        // Runs after an undo, a dismissal or a timeout, and also when the scope is
                        // cancelled because this composable leaves the composition.
                        viewModel.finishPacketCaptureDelete(deletedFile)
                    }
                }
            }
        }
    }
    // Built anew on each recomposition, carrying the current busy value.
    return PacketDeletion(busy = busy, delete = delete)
}
