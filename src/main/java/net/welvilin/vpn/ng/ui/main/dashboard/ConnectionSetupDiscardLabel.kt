package net.welvilin.vpn.ng.ui.main.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.welvilin.vpn.ng.R

/**
 * This has the same text as UiQuickConnectionScreenSingletons.discardLabel but is a separate value, so
 * edit both together.
 */
internal val connectionSetupDiscardLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.connection_discard))
}
