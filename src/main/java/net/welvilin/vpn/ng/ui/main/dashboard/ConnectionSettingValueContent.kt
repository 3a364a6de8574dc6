/*
 * Draws a setting's value, using caller-supplied composable content when given and the plain
 * string otherwise.
 */
package net.welvilin.vpn.ng.ui.main.dashboard

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

internal class ConnectionSettingValueContent(
    private val valueContent: (@Composable () -> Unit)?,
    private val value: String
) {

    @Composable
    operator fun invoke() {
        valueContent?.let {
            it()
            // Returning here stops the string from also being drawn beneath the custom content.
            return
        }

        // Fallback text is capped at two lines and truncated with an ellipsis.
        Text(
            text = value,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
    }
}
