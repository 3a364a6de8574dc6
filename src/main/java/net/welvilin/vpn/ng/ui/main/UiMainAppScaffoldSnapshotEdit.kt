/*
 * Fills the snapshot create-or-edit destination at full size, giving the screen the shared view
 * model, nav controller and snackbar host.
 */
package net.welvilin.vpn.ng.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import net.welvilin.vpn.ng.ui.main.dashboard.snapshot.UiMainDashboardSnapshotNewOrEditScreen
import net.welvilin.vpn.ng.ui_model.UiModelAppView

internal class UiMainAppScaffoldSnapshotEdit(
    private val viewModel: UiModelAppView,
    private val navController: NavHostController,
    private val snackbarHostState: SnackbarHostState
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Nothing is read from entry here, so this class does not use route arguments to choose
        // which snapshot is edited or whether a new one is made.
        UiMainDashboardSnapshotNewOrEditScreen(
            viewModel = viewModel,
            navController = navController,
            snackbarHostState = snackbarHostState,
            modifier = Modifier.fillMaxSize()
        )
    }
}
