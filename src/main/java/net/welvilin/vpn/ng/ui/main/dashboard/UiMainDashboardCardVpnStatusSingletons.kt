/*
 * Renders the workflow_support string through one RowScope composable, created once inside an
 * object for row-content slots.
 */
package net.welvilin.vpn.ng.ui.main.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.welvilin.vpn.ng.R

internal object UiMainDashboardCardVpnStatusSingletons {
    internal val supportLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.workflow_support))
    }
}
