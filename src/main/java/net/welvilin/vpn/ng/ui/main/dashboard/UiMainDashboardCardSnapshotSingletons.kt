/*
 * Renders the connection_more_settings string through one RowScope composable, built once inside
 * an object and reused for row-content slots.
 */
package net.welvilin.vpn.ng.ui.main.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.welvilin.vpn.ng.R

internal object UiMainDashboardCardSnapshotSingletons {
    internal val moreSettingsLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.connection_more_settings))
    }
}
