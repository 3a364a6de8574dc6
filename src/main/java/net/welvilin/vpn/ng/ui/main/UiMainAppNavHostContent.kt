package net.welvilin.vpn.ng.ui.main

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument

import net.welvilin.vpn.ng.ui.main.diagnostics.UiConnectionDiagnosticsScreen
import net.welvilin.vpn.ng.ui.main.problem_report.UiMainProblemReportScreen
import net.welvilin.vpn.ng.ui.main.settings.UiMainSettingsRestoreBackupScreen
import net.welvilin.vpn.ng.ui_model.UiModelAppView

/**
 * Each route string below is the key that navController.navigate must use to reach that screen.
 */
@Composable
internal fun UiMainAppNavHostContent(navController: NavHostController, innerPadding: PaddingValues, viewModel: UiModelAppView, snackbarHostState: SnackbarHostState) {
    // The Scaffold padding is applied and then marked as consumed, so inset-aware screens inside
    // do not pad for the same system bars again. The start destination must match one of the
    // registered routes.
    NavHost(
        navController = navController,
        startDestination = "Dashboard",
        modifier = Modifier.fillMaxSize()
            .padding(innerPadding)
            .consumeWindowInsets(innerPadding)
    ) {
        // Each Destination function runs while the graph is built. It returns the content lambda
        // that is shown for its route.
        composable(
            route = "Dashboard", content = UiMainDashboardDestination(
                navController = navController, viewModel = viewModel, snackbarHostState = snackbarHostState
            )
        )
        composable(
            route = "ConnectionSetup", content = UiMainConnectionSetupDestination(
                navController = navController, viewModel = viewModel
            )
        )
        composable(
            route = "ConnectionDetails", content = UiMainConnectionDetailsDestination(
                navController = navController, viewModel = viewModel
            )
        )
        composable(
            route = "Account", content = UiMainAccountDestination(
                navController = navController, viewModel = viewModel, snackbarHostState = snackbarHostState
            )
        )
        composable(
            route = "Settings", content = UiMainSettingsDestination(
                navController = navController, viewModel = viewModel
            )
        )
        composable(
            route = "SettingsRtt", content = UiMainSettingsRttDestination(
                navController = navController, viewModel = viewModel, snackbarHostState = snackbarHostState
            )
        )
        composable(
            route = "SettingsRestoreBackup"
        ) {

            // Zero padding adds nothing. The screen fills the area the NavHost has already padded.
            UiMainSettingsRestoreBackupScreen(
                viewModel = viewModel,
                mainNavController = navController,
                snackbar = snackbarHostState,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 0.dp, vertical = 0.dp)
            )
        }
        composable(
            route = "ReportProblem"
        ) {

            UiMainProblemReportScreen(
                viewModel = viewModel,
                mainNavController = navController,
                snackbar = snackbarHostState,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 0.dp, vertical = 0.dp)
            )
        }
        composable(
            route = "Diagnostics"
        ) {

            // No modifier is passed here, unlike the two routes above, so the screen's own default
            // applies.
            UiConnectionDiagnosticsScreen(
                viewModel = viewModel,
                mainNavController = navController,
                snackbar = snackbarHostState
            )
        }
        composable(
            route = "PacketCapture", content = UiMainPacketCaptureDestination(
                navController = navController, viewModel = viewModel, snackbarHostState = snackbarHostState
            )
        )
        composable(
            route = "DashboardSnapshotNewOrEdit", content = UiMainDashboardSnapshotNewOrEditDestination(
                navController = navController, viewModel = viewModel, snackbarHostState = snackbarHostState
            )
        )
        // The query argument is optional. Plain "ConnectionNode" and
        // "ConnectionNode?isSecondary=true" both match this route.
        composable(
            route = "ConnectionNode?isSecondary={isSecondary}", arguments = listOf(
                navArgument(name = "isSecondary") {
                    // The value is typed as a string, so it arrives as text such as "false", not
                    // as a Boolean.
                    type = NavType.StringType
                    // This default applies when navigating without the query part.
                    defaultValue = "false"
                }
            ), content = UiMainConnectionNodeDestination(
                navController = navController, viewModel = viewModel
            )
        )
        composable(
            route = "ConnectionApps", content = UiMainConnectionAppsDestination(
                navController = navController, viewModel = viewModel
            )
        )
        composable(
            route = "ConnectionDestination", content = UiMainConnectionDestinationDestination(
                navController = navController, viewModel = viewModel
            )
        )
        composable(
            route = "DashboardSnapshotAppSelection", content = UiMainDashboardSnapshotAppSelectionDestination(
                navController = navController, viewModel = viewModel
            )
        )
        composable(
            route = "DashboardSnapshotSelection", content = UiMainDashboardSnapshotSelectionDestination(
                navController = navController, viewModel = viewModel
            )
        )
        composable(
            route = "DashboardSnapshotNodeSelectionCombination", content = UiMainDashboardSnapshotNodeSelectionCombinationDestination(
                navController = navController, viewModel = viewModel, snackbarHostState = snackbarHostState
            )
        )
        // This uses the same optional string flag as ConnectionNode, with "false" when it is
        // omitted.
        composable(
            route = "DashboardSnapshotNodeSelectionOne?isSecondary={isSecondary}", arguments = listOf(
                navArgument(name = "isSecondary") {
                    type = NavType.StringType
                    defaultValue = "false"
                }
            ), content = UiMainDashboardSnapshotNodeSelectionOneDestination(
                navController = navController, viewModel = viewModel
            )
        )
        composable(
            route = "DashboardSnapshotNodeSelectionDestinationHint", content = UiMainDashboardSnapshotNodeSelectionDestinationHintDestination(
                navController = navController, viewModel = viewModel
            )
        )
        composable(
            route = "DashboardSnapshotNodeSelectionPathCalculation", content = UiMainDashboardSnapshotNodeSelectionPathCalculationDestination(
                navController = navController, viewModel = viewModel
            )
        )
        composable(
            route = "Credits", content = UiMainCreditsDestination(
                navController = navController, viewModel = viewModel
            )
        )
        composable(
            route = "Nodes", content = UiMainNodesDestination(
                navController = navController, viewModel = viewModel
            )
        )
    }
}
