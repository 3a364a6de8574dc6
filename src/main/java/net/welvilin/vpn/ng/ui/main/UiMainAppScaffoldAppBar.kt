/*
 * Draws the top app bar for the current screen unless compact search is open, and wires its up
 * action to either a registered back handler or the nav controller. The up arrow shows only when a
 * previous back-stack entry exists and the current screen is not Dashboard.
 */
package net.welvilin.vpn.ng.ui.main

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.NavHostController
import net.welvilin.vpn.ng.ui_model.UiModelAppView

internal class UiMainAppScaffoldAppBar(
    private val compactSearchOpen: Boolean,
    private val viewModel: UiModelAppView,
    private val currentScreen: UiMainScreenRoute,
    private val navController: NavHostController,
    private val drawerState: DrawerState,
    private val backHandlers: SnapshotStateMap<LifecycleOwner, () -> Unit>
) {

    @Composable
    operator fun invoke() {
        // While compact search is open, this emits no app bar at all.
        if (!compactSearchOpen) {
            // The backHandlers map is keyed by back-stack entry, so only a handler registered for
            // the entry now on top is looked up. Handlers on other entries are ignored.
            UiMainAppBar(
                viewModel = viewModel,
                currentScreen = currentScreen,
                canNavigateBack = navController.previousBackStackEntry != null && currentScreen != UiMainScreenRoute.Dashboard,
                navigateUp = {
                    // A back handler registered for the current entry takes precedence over navigating up
                    val backEntry = navController.currentBackStackEntry
                    val backHandler = backEntry?.let { backHandlers[it] }
                    if (backHandler != null) {
                        backHandler()
                    } else {
                        // With no handler, navigateUp pops to the previous entry. On Dashboard it
                        // is never reached from the arrow, because canNavigateBack is false there.
                        navController.navigateUp()
                    }
                },
                drawerState = drawerState,
                navController = navController
            )
        }
    }
}
