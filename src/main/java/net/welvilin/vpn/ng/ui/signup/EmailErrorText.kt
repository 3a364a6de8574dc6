/*
 * Wraps an email error string as a composable lambda that renders it as plain, default-styled
 * Text.
 */
package net.welvilin.vpn.ng.ui.signup

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class EmailErrorText(
    private val emailError: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = emailError,
        )
    }
}
