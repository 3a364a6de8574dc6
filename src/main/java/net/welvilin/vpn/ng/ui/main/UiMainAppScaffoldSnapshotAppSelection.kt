/*
 * Fills the snapshot app selection destination at full size, handing the shared view model and nav
 * controller to the screen. The screen uses the nav controller to leave the route.
 */
package net.welvilin.vpn.ng.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import net.welvilin.vpn.ng.ui.main.dashboard.snapshot.app_selection.UiMainDashboardSnapshotAppSelectionScreen
import net.welvilin.vpn.ng.ui_model.UiModelAppView

/**
 * Unlike the snapshot edit destination, this takes no snackbar host, so the screen is given none.
 */
internal class UiMainAppScaffoldSnapshotAppSelection (
    private val viewModel: UiModelAppView,
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Done and system back both leave through navigateUp on this route.
        UiMainDashboardSnapshotAppSelectionScreen(
            viewModel = viewModel,
            navController = navController,
            modifier = Modifier.fillMaxSize()
        )
    }
}
