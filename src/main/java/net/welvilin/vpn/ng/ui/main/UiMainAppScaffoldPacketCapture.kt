/*
 * Fills the packet capture destination, handing the shared view model, nav controller and snackbar
 * host straight to the capture screen.
 */
package net.welvilin.vpn.ng.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import net.welvilin.vpn.ng.ui.main.problem_report.UiPacketCaptureScreen
import net.welvilin.vpn.ng.ui_model.UiModelAppView

internal class UiMainAppScaffoldPacketCapture(
    private val viewModel: UiModelAppView,
    private val navController: NavHostController,
    private val snackbarHostState: SnackbarHostState
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // No modifier is passed, so the screen's own default sizing applies.
        UiPacketCaptureScreen(
            viewModel = viewModel,
            navController = navController,
            snackbarHostState = snackbarHostState
        )
    }
}
