/*
 * Provides one top-level composable with a RowScope receiver, for row-content slots, that renders
 * the workflow_route_change string.
 */
package net.welvilin.vpn.ng.ui.main.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.welvilin.vpn.ng.R

internal val connectionSetupWorkflowRouteLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.workflow_route_change))
}
