/*
 * Supplies the snapshot selection screen as Navigation Compose destination content, forwarding the
 * shared view model and nav controller captured at construction.
 */
package net.welvilin.vpn.ng.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import net.welvilin.vpn.ng.ui.main.dashboard.snapshot.UiMainDashboardSnapshotSelectionScreen
import net.welvilin.vpn.ng.ui_model.UiModelAppView

internal class SnapshotSelectionDestination(
    private val viewModel: UiModelAppView,
    private val navController: NavHostController
) {
    /**
     * Makes the screen fill the destination; the back stack entry argument is ignored.
     */
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        UiMainDashboardSnapshotSelectionScreen(
            viewModel,
            navController,
            Modifier.fillMaxSize()
        )
    }
}
