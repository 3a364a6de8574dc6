/*
 * Supplies the credits and billing screen as the content of a Navigation Compose destination,
 * built from the view model and nav controller given to the constructor.
 */
package net.welvilin.vpn.ng.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import net.welvilin.vpn.ng.ui.main.credits.UiMainCreditsBillingScreen
import net.welvilin.vpn.ng.ui_model.UiModelAppView

internal class CreditsBillingDestination(
    private val viewModel: UiModelAppView, private val navController: NavHostController
) {
    /**
     * Fills all available space; the back stack entry is unused.
     */
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        UiMainCreditsBillingScreen(viewModel, navController, Modifier.fillMaxSize())
    }
}
