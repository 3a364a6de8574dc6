/*
 * Reads the fields through lambdas at submit time, awaits the sign-in call, then reports success
 * or sets an error text.
 */
package net.welvilin.vpn.ng.ui.signin

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

/**
 * ログイン処理を実行し、成功時に onSignedIn を呼び出す（コルーチンスコープで使用）
 */
private class SubmitSignInCoroutine(
    private val onSignIn: suspend (
        username: String,
        password: String,
        rememberMe: Boolean,
        firewallBypass: Boolean
    ) -> Pair<Boolean, String>,
    private val onSignedIn: () -> Unit,
    private val loginFailed: String,
    private val username: () -> String,
    private val password: () -> String,
    private val rememberMe: () -> Boolean,
    private val firewallBypass: () -> Boolean,
    private val errorMessage: MutableState<String>,
    private val isLoading: MutableState<Boolean>
) {
    suspend fun submit() {
        try {
            val (success, message) = onSignIn(
                username().trim(),
                password(),
                rememberMe(),
                firewallBypass()
            )
            if (success) {
                onSignedIn()
            } else {
                errorMessage.value = message.ifBlank { loginFailed }
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the scope ends the coroutine instead of showing up as a
            // sign-in error.
            throw e
        } catch (e: Exception) {
            errorMessage.value = e.localizedMessage ?: loginFailed
        } finally {
            // Cleared on success, failure and cancellation alike, so the form cannot stay stuck
            // loading.
            isLoading.value = false
        }
    }
}
