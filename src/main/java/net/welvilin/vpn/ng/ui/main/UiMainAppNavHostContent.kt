/*
 * Builds the app's navigation graph, which maps each route string to the screen shown for it,
 * starting at "Dashboard". Every destination gets the same navController, view model and, where it
 * takes one, the same snackbar host state, so screens move between each other by navigating to
 * these route strings. Destinations are wired in three ways: some pass the content property of a
 * destination object, some call a scaffold function and invoke the function it returns, and some
 * call a screen directly. Two routes accept an optional isSecondary text argument.
 */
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

@Composable
internal fun UiMainAppNavHostContent(navController: NavHostController, innerPadding: PaddingValues, viewModel: UiModelAppView, snackbarHostState: SnackbarHostState) {
    // The padding is applied and then marked as consumed, so inset-aware modifiers inside the
    // destination screens do not add the same window insets a second time.
    NavHost(
        navController = navController,
        startDestination = "Dashboard",
        modifier = Modifier.fillMaxSize()
            .padding(innerPadding)
            .consumeWindowInsets(innerPadding)
    ) {
        // UiMainAppScaffoldDashboard returns a composable function, which is invoked at once with
        // the animated content scope (this) and the back stack entry (it). The factory is
        // therefore called again each time this content composes.
        composable(
            route = "Dashboard", content = { UiMainAppScaffoldDashboard(
                navController = navController, viewModel = viewModel, snackbarHostState = snackbarHostState
            )(this, it) }
        )
        // Destination objects are built while the graph builder runs, and only their content
        // property is handed to the route. Unlike the wrapped scaffold calls, the object is not
        // rebuilt when the screen recomposes.
        composable(
            route = "ConnectionSetup", content = ConnectionSetupDestination(
                navController = navController, viewModel = viewModel
            ).content
        )
        composable(
            route = "ConnectionDetails", content = DashboardDetailsDestination(
                navController = navController, viewModel = viewModel
            ).content
        )
        composable(
            route = "Account", content = AccountDestination(
                navController = navController, viewModel = viewModel, snackbarHostState = snackbarHostState
            ).content
        )
        composable(
            route = "Settings", content = SettingsDestination(
                navController = navController, viewModel = viewModel
            ).content
        )
        composable(
            route = "SettingsRtt", content = SettingsRttDestination(
                navController = navController, viewModel = viewModel, snackbarHostState = snackbarHostState
            ).content
        )
        // Screens registered this way are called directly inside the content lambda. Their zero
        // padding adds no spacing beyond the host's inner padding.
        composable(
            route = "SettingsRestoreBackup"
        ) {

            UiMainSettingsRestoreBackupScreen(
                viewModel = viewModel,
                navController = navController,
                snackbarHostState = snackbarHostState,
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
                navController = navController,
                snackbarHostState = snackbarHostState,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 0.dp, vertical = 0.dp)
            )
        }
        // The diagnostics screen takes the snackbar host under a different parameter name and is
        // given no modifier, so its sizing is left to the screen itself.
        composable(
            route = "Diagnostics"
        ) {

            UiConnectionDiagnosticsScreen(
                viewModel = viewModel,
                navController = navController,
                snackbar = snackbarHostState
            )
        }
        composable(
            route = "PacketCapture", content = { UiMainAppScaffoldPacketCapture(
                navController = navController, viewModel = viewModel, snackbarHostState = snackbarHostState
            )(this, it) }
        )
        composable(
            route = "DashboardSnapshotNewOrEdit", content = { UiMainAppScaffoldSnapshotEdit(
                navController = navController, viewModel = viewModel, snackbarHostState = snackbarHostState
            )(this, it) }
        )
        // The query argument is optional. Plain "ConnectionNode" matches with isSecondary =
        // "false", and "ConnectionNode?isSecondary=true" gives "true".
        composable(
            route = "ConnectionNode?isSecondary={isSecondary}", arguments = listOf(
                navArgument(name = "isSecondary") {
                    type = NavType.StringType
                    // Because the value is kept as text, the receiving screen has to compare
                    // strings, not booleans. The default lets the route match when no query is
                    // given.
                    defaultValue = "false"
                }
            ), content = { UiMainAppScaffoldQuickConnectionEntry(
                navController = navController, viewModel = viewModel
            )(this, it) }
        )
        composable(
            route = "ConnectionApps", content = { UiMainAppScaffoldQuickConnectionWide(
                navController = navController, viewModel = viewModel
            )(this, it) }
        )
        composable(
            route = "ConnectionDestination", content = { UiMainAppScaffoldQuickConnectionPrimary(
                navController = navController, viewModel = viewModel
            )(this, it) }
        )
        composable(
            route = "DashboardSnapshotAppSelection", content = { UiMainAppScaffoldSnapshotAppSelection(
                navController = navController, viewModel = viewModel
            )(this, it) }
        )
        // The DashboardSnapshot routes carry the snapshot editing flow: choosing a snapshot,
        // choosing its node combination, and choosing nodes from a destination hint or from a path
        // recommendation.
        composable(
            route = "DashboardSnapshotSelection", content = SnapshotSelectionDestination(
                navController = navController, viewModel = viewModel
            ).content
        )
        composable(
            route = "DashboardSnapshotNodeSelectionCombination", content = SnapshotNodeSelectionCombinationDestination(
                navController = navController, viewModel = viewModel, snackbarHostState = snackbarHostState
            ).content
        )
        // Same optional isSecondary text argument as the ConnectionNode route; it defaults to
        // "false" when absent.
        composable(
            route = "DashboardSnapshotNodeSelectionOne?isSecondary={isSecondary}", arguments = listOf(
                navArgument(name = "isSecondary") {
                    type = NavType.StringType
                    defaultValue = "false"
                }
            ), content = SnapshotNodeSelectionCombinationPickOneDestination(
                navController = navController, viewModel = viewModel
            ).content
        )
        composable(
            route = "DashboardSnapshotNodeSelectionDestinationHint", content = SnapshotNodeSelectionDestinationHintPickOneDestination(
                navController = navController, viewModel = viewModel
            ).content
        )
        composable(
            route = "DashboardSnapshotNodeSelectionPathCalculation", content = SnapshotNodeSelectionDestinationHintPathRecommendationDestination(
                navController = navController, viewModel = viewModel
            ).content
        )
        composable(
            route = "Credits", content = CreditsBillingDestination(
                navController = navController, viewModel = viewModel
            ).content
        )
        composable(
            route = "Nodes", content = NodesDestination(
                navController = navController, viewModel = viewModel
            ).content
        )
    }
}
