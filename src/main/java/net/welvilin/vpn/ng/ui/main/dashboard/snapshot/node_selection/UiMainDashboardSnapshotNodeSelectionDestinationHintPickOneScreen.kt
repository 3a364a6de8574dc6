package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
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
import androidx.navigation.NavHostController
import kotlinx.coroutines.delay
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.serializable.SerializableDestinationHint
import net.welvilin.vpn.ng.singleton.SingletonDestinationHints
import net.welvilin.vpn.ng.ui_model.UiModelAppView

/**
 * Loads destination hints and shows the picker bound to the view model's candidate snapshot.
 */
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
    // The hint list is re-read every 1.5 s because it is a plain property, not an observable
    // stream. Keying on loading restarts the loop, so a finished fetch appears at once.
    val destinations by produceState(
        initialValue = hint.destinationHints,
        key1 = loading
    ) {
        while (true) {
            value = hint.destinationHints
            delay(1_500)
        }
    }
    // Fetches only once, on entering, and only when nothing is cached yet. After that, refreshes
    // come from onRetry.
    LaunchedEffect(Unit) {
        if (destinations.isEmpty()) hint.fetchDestinationHints()
    }
    val selection by viewModel.candidateSnapshot.collectAsState()
    val favorites by viewModel.favoriteDestinations.collectAsState()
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
                // Used only when no onSelected is given. It stores the pick in the candidate
                // snapshot and leaves the screen.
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
    var showRegionHelp by rememberSaveable { mutableStateOf(false) }
    val locale = LocalConfiguration.current.locales[0]
    var country by rememberSaveable { mutableStateOf<String?>(null) }
    var query by rememberSaveable { mutableStateOf("") }
    // While the keyboard is up, the header and country filter are left out to leave room for
    // results.
    val imeOpen = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    val requestCloseSearch = rememberCloseConnectionSearch()
    // Labels are keyed by location, so when two hints share a location, the last one's label wins.
    val presentations = remember(destinations, locale) {
        destinations.associate { it.location to destinationLabel(it.location, locale) }
    }
    val countries = remember(presentations) {
        presentations.values.mapNotNull { it.countryCode }.distinct()
    }
    // Clears a chosen country that no longer appears after the destination list or locale changes,
    // so the list can't be filtered down to nothing.
    LaunchedEffect(countries) { if (country !in countries) country = null }

    // Identifies a destination in the favorites and recent lists
    fun key(hint: SerializableDestinationHint) =
        "${hint.iid}:${hint.rid}:${hint.location}"

    val visible = destinations
        .filter {
            (country == null || presentations[it.location]?.countryCode == country) &&
                it.location != "Unknown" && it.location != "Auto" &&
                destinationMatches(it.location, query, locale)
        }
        .sortedBy { it.location }
        .sortedWith(compareBy<SerializableDestinationHint>({
            // During a search every entry gets the same first rank, so favorites stop floating to
            // the top. The recent order and location tie-breaks still apply.
            when {
                query.isNotBlank() -> 2
                key(it) in favorites -> 0
                key(it) in recent -> 1
                else -> 2
            }
        }, {
            // Recent entries sort by their position in recent. Entries not in recent get
            // Int.MAX_VALUE and fall after them. With recent = [a, b], a ranks 0, b ranks 1, and
            // the rest tie until the location tie-break.
            if (key(it) in recent) recent.indexOf(key(it)) else Int.MAX_VALUE
        }, { it.location }))
    if (showRegionHelp) {
        AlertDialog(
            onDismissRequest = { showRegionHelp = false },
            confirmButton = {
                TextButton(
                    onClick = { showRegionHelp = false }
                ) { RegionHelpButtonLabel() }
            },
            dismissButton = if (onRegionHelp != null) {
                {
                    // The "more" button exists only when onRegionHelp is supplied.
                    TextButton(
                        onClick = {
                            showRegionHelp = false
                            onRegionHelp()
                        }
                    ) { RegionHelpMoreLabel() }
                }
            } else null,
            title = { RegionHelpTitle() },
            text = { RegionHelpText() }
        )
    }
    Column(
        modifier = modifier.fillMaxSize().imePadding()
    ) {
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
                item { SearchHeader(requestCloseSearch, { showRegionHelp = true }, onRegionHelp) }
            }
            if (!imeOpen) item { CountryFilter(countries, country) { country = it } }
            if (visible.isEmpty()) {
                item { EmptyState(loading, destinations, onRetry) }
            }
            // This key uses the same format as key(). LazyColumn rejects duplicate keys, so iid,
            // rid and location together must be unique in visible.
            items(visible, key = { "${it.iid}:${it.rid}:${it.location}" }) { destination ->
                DestinationListItem(
                    destination = destination,
                    enabled = enabled,
                    requestCloseSearch = requestCloseSearch,
                    onSelected = onSelected,
                    presentations = presentations,
                    favorites = favorites,
                    recent = recent,
                    selectedLocation = selectedLocation,
                    onFavorite = onFavorite
                )
            }
        }
    }
}
