/*
 * Wraps the eye icon in a button that flips the shared visibility state, which recomposes the
 * icon; the button is disabled while loading.
 */
package net.welvilin.vpn.ng.ui.signin

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun PasswordVisibilityToggle(
    isLoading: MutableState<Boolean>,
    passwordVisible: MutableState<Boolean>
) {
    IconButton(
        onClick = { passwordVisible.value = !passwordVisible.value },
        enabled = !isLoading.value
    ) {
        PasswordVisibilityIcon(passwordVisible)
    }
}
