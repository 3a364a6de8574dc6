/*
 * Supplies the dashboard details screen as Navigation Compose destination content, forwarding the
 * shared view model and nav controller.
 */
package net.welvilin.vpn.ng.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import net.welvilin.vpn.ng.ui.main.dashboard.UiDashboardDetailsScreen
import net.welvilin.vpn.ng.ui_model.UiModelAppView

internal class DashboardDetailsDestination(
    private val viewModel: UiModelAppView,
    private val navController: NavHostController
) {
    /**
     * The back stack entry is ignored; the screen gets only the two captured objects.
     */
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        UiDashboardDetailsScreen(viewModel, navController)
    }
}
