/*
 * Holds a shared composable showing the connection_discard_title string, the same resource
 * UiQuickConnectionScreenSingletons.discardTitle renders.
 */
package net.welvilin.vpn.ng.ui.main.dashboard

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.welvilin.vpn.ng.R

internal val connectionSetupDiscardTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.connection_discard_title))
}
