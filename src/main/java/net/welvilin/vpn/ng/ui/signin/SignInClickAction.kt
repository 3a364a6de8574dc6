/*
 * Packages everything a sign-in tap needs into one object that can be passed wherever a () -> Unit
 * click handler is expected. Each invocation hands the captured values, unchanged and by name, to
 * onSignInClick.
 */
package net.welvilin.vpn.ng.ui.signin

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope

/**
 * The enabled flag is a plain Boolean fixed when the object is built, so a changed flag needs a
 * new instance. The MutableState fields are passed on as holders, not as their values, so nothing
 * of their contents is frozen here.
 */
private class SignInClickAction(
    private val enabled: Boolean,
    private val keyboardController: SoftwareKeyboardController,
    private val focusManager: FocusManager,
    private val scope: CoroutineScope,
    private val username: MutableState<String>,
    private val password: MutableState<String>,
    private val onSignIn: suspend (String, String, Boolean, Boolean) -> Pair<Boolean, String>,
    private val onSignedIn: () -> Unit,
    private val loginFailed: String,
    private val rememberMe: MutableState<Boolean>,
    private val firewallBypass: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val isLoading: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        onSignInClick(
            enabled = enabled,
            keyboardController = keyboardController,
            focusManager = focusManager,
            scope = scope,
            username = username,
            password = password,
            onSignIn = onSignIn,
            onSignedIn = onSignedIn,
            loginFailed = loginFailed,
            rememberMe = rememberMe,
            firewallBypass = firewallBypass,
            errorMessage = errorMessage,
            isLoading = isLoading,
        )
    }
}
