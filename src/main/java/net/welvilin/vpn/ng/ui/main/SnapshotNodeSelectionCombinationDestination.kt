/*
 * Supplies the snapshot node selection combination screen as Navigation Compose destination
 * content, forwarding the view model, nav controller and a caller-owned snackbar host state so the
 * screen can show snackbars in the shared host.
 */
package net.welvilin.vpn.ng.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection.UiMainDashboardSnapshotNodeSelectionCombinationScreen
import net.welvilin.vpn.ng.ui_model.UiModelAppView

internal class SnapshotNodeSelectionCombinationDestination(
    private val viewModel: UiModelAppView,
    private val navController: NavHostController,
    private val snackbarHostState: SnackbarHostState
) {
    /**
     * Created once per instance and reused on every composition; fills the available space and
     * ignores the back stack entry.
     */
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        UiMainDashboardSnapshotNodeSelectionCombinationScreen(
            viewModel,
            navController,
            snackbarHostState,
            Modifier.fillMaxSize()
        )
    }
}
