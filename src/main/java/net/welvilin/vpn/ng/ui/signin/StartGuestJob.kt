package net.welvilin.vpn.ng.ui.signin

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

/**
 * Starts a guest session. A blank error from [onStartGuest] or any exception other than
 * cancellation shows [startFailed]; the loading flag is always cleared.
 */
internal suspend fun startGuestJob(
    onStartGuest: suspend (Boolean) -> Pair<Boolean, String>,
    onSignedIn: () -> Unit,
    startFailed: String,
    firewallBypass: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>,
) {
    try {
        val result = onStartGuest(firewallBypass.value)
        if (result.first) {
            onSignedIn()
        } else {
            // A failed start whose message is blank, such as "  ", shows startFailed instead.
            errorMessage.value = result.second.ifBlank { startFailed }
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        errorMessage.value = startFailed
    } finally {
        isLoading.value = false
    }
}
