/*
 * Applies the theme's bodyLarge text style around a setting value, then delegates to
 * ConnectionSettingValueContent to draw it inside that style.
 */
package net.welvilin.vpn.ng.ui.main.dashboard

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.Composable

private class ConnectionSettingRowContent(
    private val valueContent: (@Composable () -> Unit)?,
    private val value: String
) {
    @Composable
    operator fun invoke() {
        ProvideTextStyle(MaterialTheme.typography.bodyLarge) {
            // The renderer is built and invoked at once, so the plain Text fallback also inherits
            // the provided style.
            ConnectionSettingValueContent(valueContent, value)()
        }
    }
}
