/*
 * Runs one sign-up attempt and turns its outcome into UI state. Success calls onSignedUp, while a
 * false result or a thrown exception puts a message in serverError.
 */
package net.welvilin.vpn.ng.ui.signup

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

internal suspend fun submitSignUp(
    onSignUp: suspend (String, String, String, Boolean) -> Pair<Boolean, String>,
    onSignedUp: () -> Unit,
    signupFailed: String,
    username: MutableState<String>,
    password: MutableState<String>,
    email: MutableState<String>,
    firewallBypass: MutableState<Boolean>,
    serverError: MutableState<String?>,
    isLoading: MutableState<Boolean>,
) {
    try {
        // Username and email are trimmed, but the password is sent exactly as typed.
        val (ok, message) = onSignUp(
            username.value.trim(),
            password.value,
            email.value.trim(),
            firewallBypass.value,
        )
        if (ok) {
            onSignedUp()
        } else {
            // A blank server message such as "  " falls back to signupFailed.
            serverError.value = message.ifBlank { signupFailed }
        }
    } catch (ce: CancellationException) {
        // Let coroutine cancellation propagate.
        throw ce
    } catch (e: Exception) {
        serverError.value = e.localizedMessage ?: signupFailed
    } finally {
        // Runs after success, failure and cancellation alike, so the loading flag is cleared
        // however the call ends.
        isLoading.value = false
    }
}
