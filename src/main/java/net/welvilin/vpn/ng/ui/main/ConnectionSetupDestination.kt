/*
 * Supplies the connection setup screen as the content of a Navigation Compose destination, passing
 * along the view model and nav controller captured at construction.
 */
package net.welvilin.vpn.ng.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import net.welvilin.vpn.ng.ui.main.dashboard.UiConnectionSetupScreen
import net.welvilin.vpn.ng.ui_model.UiModelAppView

internal class ConnectionSetupDestination(
    private val viewModel: UiModelAppView, private val navController: NavHostController
) {
    /**
     * Ignores the back stack entry argument.
     */
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        UiConnectionSetupScreen(viewModel, navController)
    }
}
