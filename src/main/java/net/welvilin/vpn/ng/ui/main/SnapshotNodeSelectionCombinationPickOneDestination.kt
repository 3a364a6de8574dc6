/*
 * Supplies the combination pick-one screen of snapshot node selection as Navigation Compose
 * destination content, forwarding the captured view model and nav controller.
 */
package net.welvilin.vpn.ng.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection.UiMainDashboardSnapshotNodeSelectionCombinationPickOneScreen
import net.welvilin.vpn.ng.ui_model.UiModelAppView

internal class SnapshotNodeSelectionCombinationPickOneDestination(
    private val viewModel: UiModelAppView, private val navController: NavHostController
) {
    /**
     * No snackbar host is passed here, unlike the combination destination; the screen fills the
     * available space and the entry argument is unused.
     */
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        UiMainDashboardSnapshotNodeSelectionCombinationPickOneScreen(
            viewModel, navController, Modifier.fillMaxSize()
        )
    }
}
