/*
 * Runs one sign-in attempt and turns the outcome into UI state: success calls onSignedIn, a
 * failure or an exception fills errorMessage, and isLoading is cleared in every case, cancellation
 * included. It never sets isLoading to true or clears errorMessage itself.
 */
package net.welvilin.vpn.ng.ui.signin

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.submitSignIn(
    onSignIn: suspend (String, String, Boolean, Boolean) -> Pair<Boolean, String>,
    onSignedIn: () -> Unit,
    loginFailed: String,
    username: MutableState<String>,
    password: MutableState<String>,
    rememberMe: MutableState<Boolean>,
    firewallBypass: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>,
) {
    try {
        // The username is trimmed, but the password is sent exactly as typed.
        val (success, error) = onSignIn(
            username.value.trim(),
            password.value,
            rememberMe.value,
            firewallBypass.value
        )
        if (success) {
            onSignedIn()
        } else {
            // A blank reason, such as Pair(false, " "), falls back to loginFailed.
            errorMessage.value = if (error.isBlank()) loginFailed else error
        }
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation propagates instead of showing up as an error. On
        // the JVM, kotlinx's CancellationException is this same class.
        throw e
    } catch (e: Exception) {
        errorMessage.value = e.localizedMessage ?: loginFailed
    } finally {
        isLoading.value = false
    }
}
