/*
 * Exposes one RowScope composable, created once inside an object, that shows the
 * auto_route_choices string in row-content slots.
 */
package net.welvilin.vpn.ng.ui.main.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.welvilin.vpn.ng.R

internal object UiDashboardAutomaticRoutesSingletons {
    internal val routeChoicesLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.auto_route_choices))
    }
}
