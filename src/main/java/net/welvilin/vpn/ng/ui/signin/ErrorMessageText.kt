/*
 * Lays the message out as a single Material 3 text with 12 dp padding on every side and the
 * theme's bodyMedium style.
 */
package net.welvilin.vpn.ng.ui.signin

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Renders an error message in the error container colours.
 */
internal class ErrorMessageText(
    private val message: String,
) {
    @Composable
    fun invoke() {
        val errorModifier = Modifier.padding(12.dp)
        val errorTextStyle = MaterialTheme.typography.bodyMedium
        // onErrorContainer is meant for content drawn on an errorContainer surface, and this class
        // draws no background of its own.
        val errorColor = MaterialTheme.colorScheme.onErrorContainer
        Text(
            text = message,
            modifier = errorModifier,
            color = errorColor,
            style = errorTextStyle,
        )
    }
}
