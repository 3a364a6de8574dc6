/*
 * Lets the user choose a destination hint from a drop-down built from the shared
 * SingletonDestinationHints instance, and writes the pick into the caller's MutableState. The list
 * is rebuilt whenever the singleton's loading state changes. It leaves out the "Unknown" and
 * "Auto" entries and is sorted by location. On first composition, if the filtered list is empty,
 * it fetches hints, waits for the fetch to finish, and shows an error snackbar if the store is
 * still empty. A text button beside the menu navigates to the full destination list.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.serializable.SerializableDestinationHint
import net.welvilin.vpn.ng.singleton.SingletonDestinationHints
import net.welvilin.vpn.ng.ui_model.UiModelAppView

@Composable
internal fun UiMainDashboardSnapshotNodeSelectionDestinationHintContent(viewModel: UiModelAppView, navController: NavHostController, snackbarHostState: SnackbarHostState, destinationHint: MutableState<SerializableDestinationHint>, ) {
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

/**
 * Drop-down of the known destinations. The full, searchable list is one tap away; a pick made there
 * goes into the candidate snapshot, which the caller reads back.
 */
@Composable
private fun UiMainDashboardSnapshotNodeSelectionDestinationHintMenu(
    destinationHint: SerializableDestinationHint,
    onCountrySelected: (SerializableDestinationHint) -> Unit,
    viewModel: UiModelAppView,
    navController: NavHostController,
    snackbarHostState: SnackbarHostState,
) {
    val hints = SingletonDestinationHints.getInstance()
    val loading by hints.loading.collectAsState()
    var expanded by remember { mutableStateOf(false) }
    // Re-read after every fetch, since the hint list is a plain property.
    val destinations = remember(loading) {
        // Placeholder entries are removed so they cannot be picked, and sortedBy compares location
        // strings, which puts uppercase letters before lowercase.
        hints.getDestinationHints().filter { it.location != "Unknown" && it.location != "Auto" }.sortedBy { it.location }
    }
    // The text is resolved here because stringResource can only be called during composition, not
    // from inside the coroutine below.
    val unknownDestinationText = stringResource(R.string.error_unknown_destination)
    // Fetches once when nothing is cached; an empty result after that is reported.
    LaunchedEffect(Unit) {
        // Keyed on Unit, this block runs once, using the list from the first composition. That
        // check uses the filtered list, so a cache holding only placeholders still triggers a
        // fetch, while the empty check after the fetch looks at the unfiltered list.
        if (destinations.isEmpty()) {
            // join suspends until the fetch job completes, so the check that follows sees its
            // result.
            hints.fetchDestinationHints().join()
            if (hints.getDestinationHints().isEmpty()) showErrorUnknownDestinationSnackbar(snackbarHostState, unknownDestinationText)
        }
    }
    Box {
        OutlinedButton(
            onClick = { expanded = true },
            enabled = viewModel.candidateSnapshot.value != null,
            modifier = Modifier.fillMaxWidth().testTag("destination-menu"),
        ) {
            Text(
                if (destinationHint.location == "Unknown") stringResource(R.string.select_destination_hint)
                else destinationHint.location
            )
        }
        // heightIn caps the open menu at 360dp, however many destinations there are.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier.heightIn(max = 360.dp),
        ) {
            destinations.forEach { hint ->
                DropdownMenuItem(
                    text = { Text(hint.location) },
                    onClick = {
                        expanded = false
                        onCountrySelected(hint)
                    },
                )
            }
        }
    }
    // This route string must match a destination registered in the navigation graph, or navigate
    // will fail at runtime.
    TextButton(onClick = { navController.navigate("DashboardSnapshotNodeSelectionDestinationHint") }) {
        Text(stringResource(R.string.available_destinations))
    }
}
