package net.welvilin.vpn.ng.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import net.welvilin.vpn.ng.ui.main.dashboard.UiQuickConnectionScreen
import net.welvilin.vpn.ng.ui_model.UiModelAppView

/**
 * The same screen as the entry variant, but opened on the destination picker (route
 * ConnectionDestination).
 */
internal class UiMainAppScaffoldQuickConnectionPrimary(
    private val viewModel: UiModelAppView,
    private val navController: NavHostController
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Always starts on the destination picker, and no route arguments are read for this
        // destination.
        UiQuickConnectionScreen(
            viewModel = viewModel,
            navController = navController,
            initiallyEditing = true
        )
    }
}
