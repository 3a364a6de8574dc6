/*
 * Supplies the settings RTT screen as Navigation Compose destination content; unlike the plain
 * settings destination it also carries a snackbar host state, so the screen can show snackbars
 * through a host owned by the caller.
 */
package net.welvilin.vpn.ng.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import net.welvilin.vpn.ng.ui.main.settings.UiMainSettingsRttScreen
import net.welvilin.vpn.ng.ui_model.UiModelAppView

internal class SettingsRttDestination(
    private val viewModel: UiModelAppView,
    private val navController: NavHostController,
    private val snackbarHostState: SnackbarHostState
) {
    /**
     * Fills the available space; the entry argument is unused.
     */
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        UiMainSettingsRttScreen(
            viewModel,
            navController,
            snackbarHostState,
            Modifier
                .fillMaxSize()
                .padding()
        )
    }
}
