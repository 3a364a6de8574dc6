/*
 * Shows the given error text in a long-duration snackbar on the caller's host state, suspending
 * the calling coroutine meanwhile.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

suspend fun showErrorIdenticalServersSnackbar(
    snackbarHostState: SnackbarHostState,
    errorIdenticalServersText: String
) {
    // Returns only after the snackbar is dismissed; its SnackbarResult is ignored.
    snackbarHostState.showSnackbar(
        message = errorIdenticalServersText,
        duration = SnackbarDuration.Long
    )
}
