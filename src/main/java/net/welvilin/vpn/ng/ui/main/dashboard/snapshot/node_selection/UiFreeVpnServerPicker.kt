/*
 * Loads a list of free VPN servers and shows it as a searchable, filterable list from which the
 * user picks one. The stateful picker owns the loading, failure and retry state, runs the load on
 * the IO dispatcher whenever its retry counter changes, and keeps the search text in shared
 * preferences; it then passes everything to a stateless content composable. The content works out
 * a country list, a filtered and sorted result list and a pinned current entry from its inputs,
 * then builds a lazy column whose sections depend on keyboard visibility, compact mode and whether
 * there are results. Each server row shows a localized label, a country and IP subtitle, and the
 * server's vid.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.network.FreeVpnCatalog
import net.welvilin.vpn.ng.serializable.FreeVpnServer
import net.welvilin.vpn.ng.serializable.SerializableSignIn
import net.welvilin.vpn.ng.singleton.SingletonAppConfig

/**
 * Preference key for the saved search text: read when the picker first composes and written on
 * every query change.
 */
internal const val FREE_VPN_SEARCH_QUERY_KEY = "free_vpn_query"

/**
 * Uses the jwt from the stored sign-in, or an empty string when there is no sign-in file or user,
 * and passes the endpoint through the app config's u before fetching.
 */
suspend fun fetchFreeVpnServers(): List<FreeVpnServer> {
    val jwt = SerializableSignIn.loadFromFile()?.user?.jwt.orEmpty()
    return FreeVpnCatalog(SingletonAppConfig.getInstance().u("https://api.vendor.example/graphql")).fetch(jwt)
}

/**
 * loadServers can be swapped out, for example in tests; by default it calls fetchFreeVpnServers.
 */
@Composable
fun UiFreeVpnServerPicker(
    server: FreeVpnServer?,
    connected: Boolean,
    onSelected: (FreeVpnServer) -> Unit,
    modifier: Modifier = Modifier,
    loadServers: suspend () -> List<FreeVpnServer> = { fetchFreeVpnServers() },
    compact: Boolean = false,
) {
    var servers by remember { mutableStateOf<List<FreeVpnServer>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var failed by remember { mutableStateOf(false) }
    // Serves as the LaunchedEffect key, so each increment from onRetry restarts the load and
    // cancels any load still running.
    var reload by remember { mutableIntStateOf(0) }
    val context = LocalContext.current.applicationContext
    // Keyed on the application context, so the preferences are looked up once rather than on every
    // recomposition.
    val preferences = remember(context) {
        context.getSharedPreferences("node_selection", Context.MODE_PRIVATE)
    }
    // The saved text is read only when this state is first created; after that the state is the
    // source and onQueryChange writes it back.
    var query by remember(preferences) {
        mutableStateOf(preferences.getString(FREE_VPN_SEARCH_QUERY_KEY, "").orEmpty())
    }

    // Sets loading before the fetch, which disables the rows and makes the content ignore
    // selection until the load ends.
    LaunchedEffect(reload) {
        loading = true
        failed = false
        try {
            servers = withContext(Dispatchers.IO) { loadServers() }
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (_: Exception) {
            // Any other error clears the list and sets failed, which is passed with onRetry to the
            // empty-state item.
            servers = emptyList()
            failed = true
        } finally {
            // Runs on success, on failure and on cancellation, so loading is always cleared when
            // the effect ends.
            loading = false
        }
    }

    UiFreeVpnServerSelectionContent(
        servers = servers,
        server = server,
        query = query,
        loading = loading,
        failed = failed,
        connected = connected,
        onQueryChange = {
            query = it
            preferences.edit().putString(FREE_VPN_SEARCH_QUERY_KEY, it).apply()
        },
        onRetry = { reload += 1 },
        onSelected = onSelected,
        modifier = modifier,
        compact = compact,
    )
}

@Composable
fun UiFreeVpnServerSelectionContent(
    servers: List<FreeVpnServer>,
    server: FreeVpnServer?,
    query: String,
    loading: Boolean,
    failed: Boolean,
    connected: Boolean,
    onQueryChange: (String) -> Unit,
    onRetry: () -> Unit,
    onSelected: (FreeVpnServer) -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    // The first configured locale drives labels, country codes and filtering.
    val locale = LocalConfiguration.current.locales[0]
    // The keyboard counts as visible when the IME bottom inset is above zero; this hides the
    // warning, country, current and sort sections.
    val imeVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    val emptyQuery = query.isBlank()
    val activeQuery = !emptyQuery
    val closeSearch = rememberCloseConnectionSearch()
    val warningAccent = colorResource(
        if (MaterialTheme.colorScheme.surface.luminance() < 0.5f) R.color.welvilin_light else R.color.welvilin_dark,
    )
    // Country and sort survive configuration changes; sort starts as "LOCATION_ASC" and is changed
    // through the state passed to the sort header.
    val countryState = rememberSaveable { mutableStateOf<String?>(null) }
    var country by countryState
    val sortState = rememberSaveable { mutableStateOf("LOCATION_ASC") }
    val sort by sortState
    // Country codes that can't be resolved are dropped, and duplicates keep their first-seen
    // order.
    val countries = remember(servers, locale) {
        servers.mapNotNull { serverLabel(it.location, locale).countryCode }.distinct()
    }

    // Checked only after loading ends: on the first load servers is empty, so a restored country
    // would otherwise be cleared before the real list arrives.
    LaunchedEffect(countries, loading) {
        if (!loading && country !in countries) country = null
    }

    val results = remember(servers, query, sort, country, locale) {
        filterAndSortFreeVpnServers(servers, query, sort, country, locale)
    }
    // Found by vid and publicIp in the filtered results, so it is null when filtering hides it;
    // taking the instance from results lets the equality checks below match.
    val currentServer = run current@{
        if (server == null) return@current null

        results.firstOrNull {
            it.vid == server.vid && it.publicIp == server.publicIp
        }
    }
    // The current server is pinned above the list only while not searching and the keyboard is hidden.
    val showCurrent = emptyQuery && !imeVisible && currentServer != null
    // Removes the pinned server from the list so it isn't shown twice.
    val listedServers = if (showCurrent) results.filter { it != currentServer } else results
    // Taps are ignored while disconnected or loading; otherwise the search is closed before the
    // selection is reported.
    val selectServer = onSelect@{ selected: FreeVpnServer ->
        if (!connected || loading) return@onSelect

        closeSearch()
        onSelected(selected)
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .imePadding(),
    ) {
        // Typing clears the country filter before passing the text upward, so a query always
        // searches all countries.
        UiConnectionSearchField(
            query = query,
            onQueryChange = {
                country = null
                onQueryChange(it)
            },
            placeholder = R.string.free_vpn_search,
            modifier = Modifier.testTag("free-vpn-search"),
        )
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .testTag("free-vpn-results"),
            contentPadding = PaddingValues(bottom = 16.dp),
        ) {
            if (!imeVisible) {
                item(key = "warning") {
                    with(SelectionSurfaceItem(warningAccent)) { Content() }
                }
            }
            if (compact) item(key = "connection") { ConnectionItem() }
            if (!imeVisible && servers.isNotEmpty()) item(key = "country") {
                CountryFilterItem(countries, countryState)
            }
            if (showCurrent) item(key = "current") {
                with(SelectedServerItem(warningAccent, currentServer, connected, loading) { it?.let(selectServer) }) { Content() }
            }
            if (!imeVisible && servers.isNotEmpty()) item(key = "sort") {
                with(SortHeaderItem(results, sortState)) { Content() }
            }
            // The empty-state query callback turns null into an empty string before calling
            // onQueryChange.
            if (results.isEmpty()) item(key = "empty") {
                with(EmptyStateItem(loading, failed, servers, onRetry, activeQuery, countryState, { onQueryChange(it.orEmpty()) })) { Content() }
            }
            // Items are keyed by vid, so vids must be unique within listedServers.
            items(items = listedServers, key = { it.vid }) { item ->
                FreeVpnServerRow(
                    server = item,
                    selected = connected && item == currentServer,
                    enabled = !loading,
                    onClick = { selectServer(item) },
                )
            }
        }
    }
}

@Composable
internal fun FreeVpnServerRow(
    server: FreeVpnServer,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val locale = LocalConfiguration.current.locales[0]
    val serverLabel = remember(server.location, locale) { serverLabel(server.location, locale) }

    val subtitle = listOf(serverLabel.countryName, server.publicIp).filter(String::isNotEmpty).joinToString(" · ")

    UiServerListRow(
        location = server.location,
        label = serverLabel,
        selected = selected,
        enabled = enabled,
        tag = "free-vpn-node-${server.vid}",
        onClick = onClick,
        countryName = subtitle,
        trailingContent = {
            Column(horizontalAlignment = Alignment.End) {
                // Uses the accent colour that UiServerListRow passes in when the row is selected.
                Text(
                    text = server.vid.toString(),
                    style = MaterialTheme.typography.titleMedium,
                    color = if (selected) it else MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = "VID",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
    )
}
