/*
 * Fetches a guest conversion link from the view model and opens it with the URI handler. A failed
 * fetch shows the returned message, a failed open shows the conversionFailed text, and the busy
 * flag is cleared either way.
 */
package net.welvilin.vpn.ng.ui.main.account

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import net.welvilin.vpn.ng.ui_model.UiModelAppView

internal suspend fun openGuestConversionLink(
    viewModel: UiModelAppView,
    uriHandler: UriHandler,
    snackbarHostState: SnackbarHostState,
    conversionFailed: String,
    guestBusy: MutableState<Boolean>,
) {
    try {
        // value is the link on success, otherwise an error message
        val (ok, value) = viewModel.guestConversionLink()
        if (ok) {
            // Any exception from openUri is caught here and reported with the fixed
            // conversionFailed text instead of propagating.
            try {
                uriHandler.openUri(value)
            } catch (_: Exception) {
                snackbarHostState.showSnackbar(conversionFailed)
            }
        } else {
            snackbarHostState.showSnackbar(value)
        }
    } finally {
        guestBusy.value = false
    }
}
