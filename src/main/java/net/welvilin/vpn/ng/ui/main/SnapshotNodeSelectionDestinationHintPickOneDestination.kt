/*
 * Supplies the destination hint pick-one screen of snapshot node selection as Navigation Compose
 * destination content, forwarding the captured view model and nav controller.
 */
package net.welvilin.vpn.ng.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection.UiMainDashboardSnapshotNodeSelectionDestinationHintPickOneScreen
import net.welvilin.vpn.ng.ui_model.UiModelAppView

internal class SnapshotNodeSelectionDestinationHintPickOneDestination(
    private val viewModel: UiModelAppView, private val navController: NavHostController
) {
    /**
     * Fills the available space; the back stack entry is not read, so route arguments do not reach
     * this screen through it.
     */
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        UiMainDashboardSnapshotNodeSelectionDestinationHintPickOneScreen(
            viewModel, navController, Modifier.fillMaxSize()
        )
    }
}
