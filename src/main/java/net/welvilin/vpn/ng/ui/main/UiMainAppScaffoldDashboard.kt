/*
 * Fills the dashboard destination with the dashboard screen. It passes on the shared view model,
 * nav controller and snackbar host, and sizes the screen to the whole space. Its invoke has the
 * same parameters as a navigation composable's content lambda, so it can be passed where that
 * lambda is expected.
 */
package net.welvilin.vpn.ng.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import net.welvilin.vpn.ng.ui.main.dashboard.UiMainDashboardScreen
import net.welvilin.vpn.ng.ui_model.UiModelAppView

internal class UiMainAppScaffoldDashboard(
    private val viewModel: UiModelAppView,
    private val navController: NavHostController,
    private val snackbarHostState: SnackbarHostState
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A vertical padding of 0.dp adds no inset, so the screen fills the full height it is
        // given.
        UiMainDashboardScreen(
            viewModel = viewModel,
            navController = navController,
            snackbarHostState = snackbarHostState,
            modifier = Modifier
                .fillMaxSize()
                .padding(vertical = 0.dp)
        )
    }
}
