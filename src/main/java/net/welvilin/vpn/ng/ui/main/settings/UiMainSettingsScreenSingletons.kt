/*
 * Keeps one shared composable row lambda that draws the platform's OK text.
 */
package net.welvilin.vpn.ng.ui.main.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal object UiMainSettingsScreenSingletons {
    /**
     * The text is resolved each time it is composed, so it follows the current locale.
     */
    val okLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(android.R.string.ok))
    }
}
