/*
 * LaunchedEffect-shaped block that shows the sync message in the snackbar host.
 */
package net.welvilin.vpn.ng.ui.main.settings

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

private class UiMainRttSnackbarSyncEffect(
    private val snackbarHostState: SnackbarHostState,
    private val syncRequested: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(
        coroutineScope: CoroutineScope,
    ) {
        // The call suspends until the snackbar closes, and cancelling this coroutine dismisses the
        // snackbar early.
        snackbarHostState.showSnackbar(syncRequested)
    }
}
