/*
 * Binds the account screen to a navigation destination: the constructor captures the shared view
 * model, nav controller and snackbar host state, and the content lambda hands all three to the
 * screen each time it is composed.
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
import net.welvilin.vpn.ng.ui.main.account.UiMainAccountScreen
import net.welvilin.vpn.ng.ui_model.UiModelAppView

internal class AccountDestination(
    private val viewModel: UiModelAppView,
    private val navController: NavHostController,
    private val snackbarHostState: SnackbarHostState
) {
    /**
     * The back stack entry is not read, so the screen depends only on the captured objects.
     */
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        UiMainAccountScreen(
            viewModel,
            navController,
            snackbarHostState,
            Modifier
                .fillMaxSize()
                .padding()
        )
    }
}
