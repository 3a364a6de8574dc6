/*
 * Refreshes account info through the view model, clears the refreshing flag, then shows a snackbar
 * whose text and length depend on the result.
 */
package net.welvilin.vpn.ng.ui.main.account

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import net.welvilin.vpn.ng.ui_model.UiModelAppView

suspend fun refreshAccountAndNotify(
    viewModel: UiModelAppView,
    snackbarHostState: SnackbarHostState,
    successMessage: String,
    failedMessage: String,
    isRefreshing: MutableState<Boolean>
) {
    // Swallow thrown errors, but never swallow coroutine cancellation.
    val (success, errMsg) = try {
        viewModel.refreshUserInfo()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        false to (e.message ?: "")
    } finally {
        // Runs even on cancellation, so the refresh indicator is cleared in every outcome.
        isRefreshing.value = false
    }

    val message = if (success) {
        successMessage
    } else {
        // Null and blank parts are dropped, so "Failed" with "timeout" shows "Failed: timeout",
        // but with an empty error it shows just "Failed".
        listOfNotNull(failedMessage, errMsg)
            .filter { it.isNotBlank() }
            .joinToString(": ")
    }
    val duration = if (success) SnackbarDuration.Short else SnackbarDuration.Long

    snackbarHostState.showSnackbar(message = message, duration = duration)
}
