/*
 * Supplies the destination hint path recommendation screen of snapshot node selection as
 * Navigation Compose destination content, using the view model and nav controller passed to the
 * constructor.
 */
package net.welvilin.vpn.ng.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection.UiMainDashboardSnapshotNodeSelectionDestinationHintPathRecommendationScreen
import net.welvilin.vpn.ng.ui_model.UiModelAppView

internal class SnapshotNodeSelectionDestinationHintPathRecommendationDestination(
    private val viewModel: UiModelAppView, private val navController: NavHostController
) {
    /**
     * The lambda is a property value, so one instance is handed to the nav graph; it fills the
     * space and ignores the entry.
     */
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        UiMainDashboardSnapshotNodeSelectionDestinationHintPathRecommendationScreen(
            viewModel, navController, Modifier.fillMaxSize()
        )
    }
}
