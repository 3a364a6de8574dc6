/*
 * Provides a button's text label inside a RowScope, choosing one of two string resources by the
 * restricted-mode flag.
 */
package net.welvilin.vpn.ng.ui.main.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.welvilin.vpn.ng.R

internal class RestrictedModeButtonLabel(
    private val restrictedMode: Boolean
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            text = stringResource(
                if (restrictedMode) {
                    R.string.editor_use_basic
                } else {
                    R.string.connection_choose_pbe_server
                }
            )
        )
    }
}
