package net.welvilin.vpn.ng.ui.signin

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Renders the "forget guest" text button. Clicking it closes the confirmation,
 * marks the form as loading and forgets the guest in [scope].
 */
internal class ForgetGuestButtonContent(
    private val scope: CoroutineScope,
    private val confirmForget: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val onForgetGuest: suspend () -> Boolean,
    private val forgetFailed: String,
    private val errorMessage: MutableState<String?>,
) {
    @Composable
    fun invoke() {
        // The confirmation closes and loading turns on synchronously in the click, before the
        // launched job runs; forgetGuestJob alone turns loading off again.
        TextButton(
            onClick = {
                confirmForget.value = false
                isLoading.value = true
                scope.launch {
                    forgetGuestJob(onForgetGuest, forgetFailed, errorMessage, isLoading)
                }
            },
        ) {
            Text("Forget guest")
        }
    }
}
