/*
 * Groups two RowScope label composables, built once: dismissLabel shows do_not_show_again and
 * settingsLabel shows settings. UiMainDashboardCardBatteryOptimizationWarningSingletons renders
 * the same two strings through separate values.
 */
package net.welvilin.vpn.ng.ui.main.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.welvilin.vpn.ng.R

internal object UiMainDashboardCardDataSavingWarningSingletons {
    internal val dismissLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.do_not_show_again))
    }

    internal val settingsLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.settings))
    }
}
