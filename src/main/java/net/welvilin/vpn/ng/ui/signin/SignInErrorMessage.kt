/*
 * Shows a sign-in error string as padded body text in the theme's onErrorContainer color.
 */
package net.welvilin.vpn.ng.ui.signin

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class SignInErrorMessage(
    private val message: String,
) {
    @Composable
    operator fun invoke() {
        // That color is meant to sit on an error-container background, which this composable does
        // not draw itself.
        Text(
            text = message,
            modifier = Modifier.padding(12.dp),
            color = MaterialTheme.colorScheme.onErrorContainer,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
