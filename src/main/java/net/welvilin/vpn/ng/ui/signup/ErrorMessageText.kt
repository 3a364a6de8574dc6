/*
 * Renders an error message as a composable lambda, using the theme's onErrorContainer color and
 * bodyMedium typography.
 */
package net.welvilin.vpn.ng.ui.signup

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class ErrorMessageText(
    private val message: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Scroll comes before padding, so the 12dp padding stays inside the scrolling area, and a
        // long message can scroll when the parent limits its height.
        Text(
            text = message,
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(12.dp),
            color = MaterialTheme.colorScheme.onErrorContainer,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
