package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import net.welvilin.vpn.ng.serializable.SerializableDestinationHint
import net.welvilin.vpn.ng.ui_model.UiModelAppView

/**
 * Picking a country writes straight into the destinationHint state held by the caller. Any
 * composable reading that state then sees the new value on its next recomposition.
 */
@Composable
private fun UiMainDashboardSnapshotNodeSelectionDestinationHintContent(viewModel: UiModelAppView, navController: NavHostController, snackbarHostState: SnackbarHostState, destinationHint: MutableState<SerializableDestinationHint>, ) {
    Column {
        UiMainDashboardSnapshotNodeSelectionDestinationHintMenu(
            destinationHint = destinationHint.value,
            onCountrySelected = { destinationHint.value = it },
            viewModel = viewModel,
            navController = navController,
            snackbarHostState = snackbarHostState
        )
    }
}
