/*
 * Supplies the nodes screen as Navigation Compose destination content, forwarding the view model
 * and nav controller captured at construction.
 */
package net.welvilin.vpn.ng.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import net.welvilin.vpn.ng.ui.main.nodes.UiMainNodesScreen
import net.welvilin.vpn.ng.ui_model.UiModelAppView

internal class NodesDestination(
    private val viewModel: UiModelAppView, private val navController: NavHostController
) {
    /**
     * Runs whenever the destination is composed; the entry argument is not used.
     */
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        UiMainNodesScreen(viewModel, navController)
    }
}
