package net.welvilin.vpn.ng.ui.main.dashboard

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.welvilin.vpn.ng.R

/**
 * Dialog body text that mirrors UiQuickConnectionScreenSingletons.discardMessage as a separate value.
 */
internal val connectionSetupDiscardMessage: @Composable () -> Unit = {
    Text(stringResource(R.string.connection_discard_message))
}
