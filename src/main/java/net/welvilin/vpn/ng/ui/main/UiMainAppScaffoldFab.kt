/*
 * Draws the dashboard floating action button, passing on the shared view model, snackbar host and
 * nav controller.
 */
package net.welvilin.vpn.ng.ui.main

import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import net.welvilin.vpn.ng.ui.main.dashboard.UiMainDashboardFab
import net.welvilin.vpn.ng.ui_model.UiModelAppView

internal class UiMainAppScaffoldFab(
    private val viewModel: UiModelAppView,
    private val snackbarHostState: SnackbarHostState,
    private val navController: NavHostController
) {

    @Composable
    operator fun invoke() {
        // navigationBarsPadding comes first, so the button clears the system navigation bar. Then
        // 12.dp more is added above and below that inset.
        UiMainDashboardFab(
            viewModel = viewModel,
            snackbarHostState = snackbarHostState,
            navController = navController,
            modifier = Modifier
                .navigationBarsPadding()
                .padding(vertical = 12.dp)
        )
    }
}
