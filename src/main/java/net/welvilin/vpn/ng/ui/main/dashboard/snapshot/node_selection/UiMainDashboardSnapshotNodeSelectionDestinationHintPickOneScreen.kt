/*
 * Shows a destination picker and feeds it live data. The screen reads hints from the
 * SingletonDestinationHints instance, polls them every 1.5 seconds and fetches once if the list
 * starts empty. It passes them, with the view model's current selection, favorites and recents, to
 * UiDestinationSelectionContent. That function filters by country and search text, ranks favorites
 * and recents first, and renders a search field above a lazy list. A pick goes to the caller's
 * onSelected when one is given; otherwise it is written into the candidate snapshot and the screen
 * navigates up.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController
import kotlinx.coroutines.delay
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.serializable.SerializableDestinationHint
import net.welvilin.vpn.ng.singleton.SingletonDestinationHints
import net.welvilin.vpn.ng.ui_model.UiModelAppView

@Composable
fun UiMainDashboardSnapshotNodeSelectionDestinationHintPickOneScreen(
    viewModel: UiModelAppView,
    navController: NavHostController,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onSelected: ((SerializableDestinationHint) -> Unit)? = null,
    onRegionHelp: (() -> Unit)? = null
) {
    val hint = SingletonDestinationHints.getInstance()
    val loading by hint.loading.collectAsState()
    // Keying on loading restarts the producer when a fetch starts or ends, so the list is reread
    // at once instead of waiting for the next 1.5-second tick of the loop.
    val destinations by produceState(
        initialValue = hint.getDestinationHints(),
        key1 = loading
    ) {
        while (true) {
            value = hint.getDestinationHints()
            delay(1_500)
        }
    }
    LaunchedEffect(Unit) {
        // Runs once per entry into composition and sees the initial value from
        // getDestinationHints, so a fetch is requested only when the cache was empty on arrival.
        if (destinations.isEmpty()) hint.fetchDestinationHints()
    }
    val selection by viewModel.candidateSnapshot.collectAsState()
    val favorites by viewModel.favoriteDestinations.collectAsState()
    // Null when there is no candidate snapshot or it has no hint, in which case no row is marked
    // as selected.
    val selected = selection?.destinationHint?.location
    UiDestinationSelectionContent(
        destinations = destinations,
        selectedLocation = selected,
        favorites = favorites,
        recent = viewModel.recentDestinations,
        loading = loading,
        enabled = enabled,
        modifier = modifier,
        onRetry = hint::fetchDestinationHints,
        onFavorite = viewModel::toggleFavoriteDestination,
        onSelected = { picked ->
            if (onSelected != null) onSelected(picked) else {
                // Only this default path changes the snapshot and pops the back stack; a
                // caller-supplied onSelected does neither.
                viewModel.updateCandidateSnapshotField { it.copy(destinationHint = picked) }
                navController.navigateUp()
            }
        },
        onRegionHelp = onRegionHelp
    )
}

@Composable
fun UiDestinationSelectionContent(
    destinations: List<SerializableDestinationHint>,
    selectedLocation: String?,
    favorites: Set<String>,
    recent: List<String>,
    loading: Boolean,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onRetry: () -> Unit,
    onFavorite: (String) -> Unit,
    onSelected: (SerializableDestinationHint) -> Unit,
    onRegionHelp: (() -> Unit)? = null
) {
    val showRegionHelpState = rememberSaveable { mutableStateOf(false) }
    var showRegionHelp by showRegionHelpState
    // The first configured locale drives both the row labels and the search matching.
    val locale = LocalConfiguration.current.locales[0]
    val countryState = rememberSaveable { mutableStateOf<String?>(null) }
    var country by countryState
    var query by rememberSaveable { mutableStateOf("") }
    // A bottom IME inset above zero means the keyboard is showing; the intro and country filter
    // rows are then hidden to leave room for results.
    val imeOpen = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    val requestCloseSearch = rememberCloseConnectionSearch()
    // Maps each location to its label; if two hints share a location, associate keeps the later
    // one.
    val presentations = remember(destinations, locale) {
        destinations.associate { it.location to destinationLabel(it.location, locale) }
    }
    val countries = remember(presentations) {
        presentations.values.mapNotNull { it.countryCode }.distinct()
    }
    // When a refresh drops the chosen country, the filter resets to all, so a stale selection
    // cannot leave the list empty.
    LaunchedEffect(countries) { if (country !in countries) country = null }

    // Hints named Unknown or Auto are never listed. The sort is stable, and the final comparator
    // also breaks ties by location.
    val visible = destinations
        .filter {
            (country == null || presentations[it.location]?.countryCode == country) &&
                it.location != "Unknown" && it.location != "Auto" &&
                destinationMatches(it.location, query, locale)
        }
        .sortedBy { it.location }
        .sortedWith(compareBy<SerializableDestinationHint>({
            // Example: with favorites {A} and recent [C, B], an empty query gives A, then C, then
            // B, then the rest alphabetically. A non-blank query puts every row in rank 2, but
            // recents still lead by their recent index.
            when {
                query.isNotBlank() -> 2
                destinationKey(it) in favorites -> 0
                destinationKey(it) in recent -> 1
                else -> 2
            }
        }, {
            if (destinationKey(it) in recent) recent.indexOf(destinationKey(it)) else Int.MAX_VALUE
        }, { it.location }))
    if (showRegionHelp) {
        AlertDialog(
            onDismissRequest = { showRegionHelp = false },
            confirmButton = {
                TextButton(
                    onClick = { showRegionHelp = false }
                ) { Text(stringResource(R.string.ok)) }
            },
            dismissButton = if (onRegionHelp != null) {
                {
                    // Offered only when the caller supplies onRegionHelp; the dialog state is
                    // passed along so the button can change it.
                    DestinationRegionHelpManualServerButton(showRegionHelpState, onRegionHelp)()
                }
            } else null,
            title = { Text(stringResource(R.string.workflow_region_help_title)) },
            text = { Text(stringResource(R.string.workflow_region_help)) }
        )
    }
    Column(
        modifier = modifier.fillMaxSize().imePadding()
    ) {
        // Typing clears the country filter, so a search always covers every country.
        UiConnectionSearchField(
            query = query,
            onQueryChange = { next ->
                country = null
                query = next
            },
            placeholder = R.string.search_destination,
            modifier = Modifier.testTag("destination-search")
        )
        LazyColumn(
            modifier = Modifier.weight(1f).testTag("destination-results")
        ) {
            if (!imeOpen) {
                item { DestinationListIntro(requestCloseSearch, showRegionHelpState, onRegionHelp)(this) }
            }
            if (!imeOpen) item { DestinationCountryFilterItem(countries, countryState)(this) }
            if (visible.isEmpty()) {
                // Also shown when hints exist but the filters match none of them; the full list is
                // passed so the state can tell the two cases apart.
                item { DestinationListEmptyState(loading, destinations, onRetry)(this) }
            }
            // LazyColumn rejects duplicate keys, so iid, rid and location together must be unique
            // in visible.
            items(visible.size, key = { destinationKey(visible[it]) }) {
                // Each row receives the whole visible list plus its index, together with the
                // favorites, recents and current selection it needs to mark itself.
                DestinationHintItemContent(visible, enabled, requestCloseSearch, onSelected, presentations, favorites, recent, selectedLocation, onFavorite)(this, it)
            }
        }
    }
}

/**
 * Identifies a destination in the favorites and recent lists.
 */
internal fun destinationKey(hint: SerializableDestinationHint) =
    "${hint.iid}:${hint.rid}:${hint.location}"
