package net.welvilin.vpn.ng.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import net.welvilin.vpn.ng.ui.main.dashboard.UiQuickConnectionScreen
import net.welvilin.vpn.ng.ui_model.UiModelAppView

/**
 * A variant fixed to the app selection (route ConnectionApps).
 */
internal class UiMainAppScaffoldQuickConnectionWide(
    private val viewModel: UiModelAppView,
    private val navController: NavHostController
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Always the app selection, whatever the route arguments are; other flags keep the
        // screen's defaults.
        UiQuickConnectionScreen(
            viewModel = viewModel,
            navController = navController,
            showAppSelection = true
        )
    }
}
