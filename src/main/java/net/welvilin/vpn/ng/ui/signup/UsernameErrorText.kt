/*
 * Wraps a username error string as a composable lambda that renders it as plain Text.
 */
package net.welvilin.vpn.ng.ui.signup

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class UsernameErrorText(
    private val usernameError: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(text = usernameError)
    }
}
