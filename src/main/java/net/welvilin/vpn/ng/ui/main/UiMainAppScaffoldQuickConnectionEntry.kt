/*
 * Fills the quick connection destination and uses the second node when the route's isSecondary
 * argument is the string true.
 */
package net.welvilin.vpn.ng.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import net.welvilin.vpn.ng.ui.main.dashboard.UiQuickConnectionScreen
import net.welvilin.vpn.ng.ui_model.UiModelAppView

internal class UiMainAppScaffoldQuickConnectionEntry(
    private val viewModel: UiModelAppView,
    private val navController: NavHostController
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The argument is read as a String. A missing bundle or argument, or any value other than
        // exactly "true" (for example "True" or "1"), selects the first node.
        val isSecondary: String? = entry.arguments?.getString("isSecondary")
        UiQuickConnectionScreen(
            viewModel = viewModel,
            navController = navController,
            useSecondNode = isSecondary == "true"
        )
    }
}
