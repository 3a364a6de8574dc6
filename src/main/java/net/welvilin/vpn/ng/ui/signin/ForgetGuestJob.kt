package net.welvilin.vpn.ng.ui.signin

import androidx.compose.runtime.MutableState

/**
 * Forgets the guest, shows [forgetFailed] when that fails and always clears the loading flag.
 */
internal suspend fun forgetGuestJob(
    onForgetGuest: suspend () -> Boolean,
    forgetFailed: String,
    errorMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>,
) {
    // Exceptions from onForgetGuest are not caught here, so they reach the caller after the
    // finally block runs.
    try {
        val removed = onForgetGuest()
        errorMessage.value = if (removed) null else forgetFailed
    } finally {
        // This runs even on an exception or cancellation, so the form never stays stuck loading.
        isLoading.value = false
    }
}
