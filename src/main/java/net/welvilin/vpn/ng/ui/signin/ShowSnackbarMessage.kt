/*
 * Binds a message to a snackbar host for later display.
 */
package net.welvilin.vpn.ng.ui.signin

import androidx.compose.material3.SnackbarHostState

private class ShowSnackbarMessage(
    private val snackbarHostState: SnackbarHostState,
    private val message: String
) {
    suspend fun show() {
        // Suspends until the snackbar is dismissed.
        snackbarHostState.showSnackbar(message)
    }
}
