/*
 * Supplies the settings screen as Navigation Compose destination content, forwarding the shared
 * view model and nav controller.
 */
package net.welvilin.vpn.ng.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import net.welvilin.vpn.ng.ui.main.settings.UiMainSettingsScreen
import net.welvilin.vpn.ng.ui_model.UiModelAppView

internal class SettingsDestination(
    private val viewModel: UiModelAppView, private val navController: NavHostController
) {
    /**
     * The modifier makes the screen fill the space the nav host gives it; the back stack entry is
     * not read.
     */
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        UiMainSettingsScreen(
            viewModel,
            navController,
            Modifier
                .fillMaxSize()
                .padding()
        )
    }
}
