/*
 * Deletes the guest account via the view model, showing the returned message in a snackbar when
 * the call reports failure.
 */
package net.welvilin.vpn.ng.ui.main.account

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import net.welvilin.vpn.ng.ui_model.UiModelAppView

internal suspend fun deleteGuestAccount(
    viewModel: UiModelAppView,
    snackbarHostState: SnackbarHostState,
    guestBusy: MutableState<Boolean>,
) {
    try {
        val (ok, value) = viewModel.deleteGuestAccount()
        if (!ok) {
            snackbarHostState.showSnackbar(value)
        }
    } finally {
        // Reset in finally so the busy flag clears even when deletion throws or the coroutine is
        // cancelled.
        guestBusy.value = false
    }
}
