package net.welvilin.vpn.ng.ui.main.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.welvilin.vpn.ng.R

/**
 * This has the same text as UiQuickConnectionScreenSingletons.keepEditingLabel, and the two values change
 * independently.
 */
internal val connectionSetupKeepEditingLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.connection_keep_editing))
}
