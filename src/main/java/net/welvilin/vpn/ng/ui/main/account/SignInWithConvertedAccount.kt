/*
 * Signs in with the converted account through the view model, shows stopFailed in a snackbar when
 * that returns false, and resets the busy flag in finally.
 */
package net.welvilin.vpn.ng.ui.main.account

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import net.welvilin.vpn.ng.ui_model.UiModelAppView

internal suspend fun signInWithConvertedAccount(
    viewModel: UiModelAppView,
    snackbarHostState: SnackbarHostState,
    stopFailed: String,
    guestBusy: MutableState<Boolean>,
) {
    try {
        if (!viewModel.signInWithConvertedAccount()) {
            snackbarHostState.showSnackbar(stopFailed)
        }
    } finally {
        guestBusy.value = false
    }
}
