/*
 * Lets the user pick one relay server for the primary or secondary role of the candidate snapshot.
 * On the primary role, a tab can switch to a public VPN server picker instead. The top-level
 * composable reads the view model flows and works out the current choice, the server held by the
 * other role and whether edits are allowed. It then either shows the public VPN picker or
 * refreshes the server list and hands filtering, grouping and selection to
 * UiServerSelectionContent. That content builds the current row, favourites, recents and the
 * remaining list from one country-filtered, sorted list, and keeps rows shown in earlier sections
 * out of later ones. A pick goes to a caller callback if one is given; otherwise it writes the
 * server into the candidate snapshot and navigates back.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.serializable.FreeVpnServer
import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig
import net.welvilin.vpn.ng.serializable.SerializableStaticNodeInfo
import net.welvilin.vpn.ng.serializable.hasPaidNodeAccess
import net.welvilin.vpn.ng.serializable.isOtherSelectedServer
import net.welvilin.vpn.ng.serializable.isPbeNode
import net.welvilin.vpn.ng.serializable.usesSecondaryServer
import net.welvilin.vpn.ng.serializable.withFreeVpnServer
import net.welvilin.vpn.ng.ui.main.dashboard.snapshot.serverRoleDescriptionResource
import net.welvilin.vpn.ng.ui_model.UiModelAppState
import net.welvilin.vpn.ng.ui_model.UiModelAppView
import java.util.Locale

/**
 * isSecondary defaults to the "isSecondary" navigation argument read as a string, and toBoolean
 * gives true only for "true" in any letter case. A missing argument or any other text selects the
 * primary role.
 */
@Composable
fun UiMainDashboardSnapshotNodeSelectionCombinationPickOneScreen(
    viewModel: UiModelAppView,
    navController: NavHostController,
    modifier: Modifier = Modifier,
    isSecondary: Boolean =
        navController.currentBackStackEntry?.arguments
            ?.getString("isSecondary")?.toBoolean() ?: false,
    canEdit: Boolean = true,
    onServerSelected: ((SerializableStaticNodeInfo) -> Unit)? = null,
    onFreeServerSelected: ((FreeVpnServer) -> Unit)? = null,
    showTabs: Boolean = true,
    showFreeByDefault: Boolean = false,
) {
    val servers by viewModel.staticNodeList.collectAsState()
    val favoriteServers by viewModel.favoriteServers.collectAsState()
    val candidate by viewModel.candidateSnapshot.collectAsState()
    val uiState by viewModel.uiState.collectAsState()
    val userInfo by viewModel.userInfo.collectAsState()

    val nodeListOptions by viewModel.nodeListOptions.collectAsState()
    // Destructuring takes the query first and the sort key second, so it depends on the component
    // order of nodeListOptions.
    val (query, sort) = nodeListOptions
    // Each onRetry bumps this key, which restarts the LaunchedEffect below and so retries the
    // refresh.
    var refreshKey by remember { mutableIntStateOf(0) }
    // Starts true so the list shows its loading state until the first refresh has finished.
    var loading by remember { mutableStateOf(true) }
    val coroutineScope = rememberCoroutineScope()
    val closeSearch = rememberCloseConnectionSearch()

    // On the primary role a relay counts as chosen only while no free VPN server is set, so no
    // relay row is highlighted while the public VPN is in use.
    val current =
        if (isSecondary) {
            candidate?.selectedSecondaryServer
        } else {
            candidate?.selectedPrimaryServer?.takeIf { candidate?.freeVpnServer == null }
        }
    val otherSelected =
        if (isSecondary) {
            candidate?.selectedPrimaryServer
        } else {
            candidate?.selectedSecondaryServer
        }
    // Set only when the snapshot uses a secondary server and the other role is not Auto. For
    // example, with primary sid 7 and the secondary in use, the secondary picker marks sid 7 as
    // already used.
    val alreadyInUseSid =
        otherSelected?.takeIf { candidate?.usesSecondaryServer == true && it.location != "Auto" }?.sid
    // Both the caller and the current VPN status must allow edits.
    val isEditable = canEdit && uiState.vpnStatus.canEdit
    // Tabs appear only on the primary role and only once a candidate snapshot exists.
    val showProviderTabs = showTabs && !isSecondary && candidate != null
    // The initial value is computed once, at first composition, and survives configuration
    // changes. If the candidate is still null then, it starts false unless showFreeByDefault is
    // set, and later snapshot changes do not flip it.
    var freeSelected by rememberSaveable {
        mutableStateOf(showFreeByDefault || candidate?.freeVpnServer != null)
    }
    // When the tabs are hidden, for example on the secondary role, the relay list shows even if
    // freeSelected is true.
    val isPublicVpnSelected = showProviderTabs && freeSelected
    // Keeps the saveable state of the public VPN section while that section leaves composition on
    // a tab switch.
    val tabStateHolder = rememberSaveableStateHolder()

    Column(
        modifier =
            modifier
                .fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (showProviderTabs) {
            // A tab switch closes the search before changing tabs.
            UiServerProviderTabs(
                showFree = freeSelected,
                onSelected = {
                    closeSearch()
                    freeSelected = it
                },
            )
            if (isPublicVpnSelected) {
                tabStateHolder.SaveableStateProvider("public-vpn") {
                    PublicVpnSection(
                        editable = isEditable,
                        modifier = Modifier.weight(1f),
                        config = candidate,
                        onServerSelected = onFreeServerSelected,
                        viewModel = viewModel,
                        navController = navController,
                        uiState = uiState,
                    )
                }
            }
        }
        // The refresh effects sit inside this branch, so they run only while the relay list is
        // shown and are cancelled when the user switches to the public VPN tab.
        if (!isPublicVpnSelected) {
            // The finally block resets loading even when the refresh is cancelled or throws, so
            // the spinner cannot stick.
            LaunchedEffect(refreshKey) {
                loading = true
                try {
                    viewModel.refreshServerList().join()
                } finally {
                    loading = false
                }
            }
            // Refreshes again on each resume. The job is cancelled on pause or dispose, so no
            // refresh keeps running while the screen is not resumed.
            LifecycleResumeEffect(viewModel) {
                val job =
                    coroutineScope.launch {
                        viewModel.refreshServerList().join()
                    }
                onPauseOrDispose { job.cancel() }
            }

            // True only when user info is known and lacks paid node access; with no user info the
            // full list is shown.
            val isPbeScreen = userInfo?.let { info -> !info.hasPaidNodeAccess } ?: false
            val isGuest = userInfo?.guest == true
            val vpnActive = uiState.vpnIsActive
            // Guests get the guest upgrade text, users with v4User equal to 0 get the credits
            // text, and everyone else gets the plan check text. This matches onAccountAction
            // below, which routes the v4User 0 non-guests to Credits and the rest to Account.
            val guestUpgradeMessage =
                when {
                    isGuest -> R.string.guest_upgrade
                    userInfo?.v4User == 0 -> R.string.buy_credits
                    else -> R.string.connection_check_plan
                }
            // Stays null until a candidate exists, and then the role item is not shown.
            val serverRole =
                candidate?.let { stringResource(serverRoleDescriptionResource(it.nodeMode, isSecondary)) }

            UiServerSelectionContent(
                servers = servers,
                info = current,
                query = query,
                sort = sort,
                isLoading = loading,
                isPbeScreen = isPbeScreen,
                isEditable = isEditable,
                vpnIsActive = vpnActive,
                isGuest = isGuest,
                guestCtaTextRes = guestUpgradeMessage,
                modifier = Modifier.weight(1f),
                isCurrentServerActive = { viewModel.isServerEnabledForUI(it) },
                onSelected = { server ->
                    if (isEditable &&
                        viewModel.isServerEnabledForUI(server) &&
                        candidate?.isOtherSelectedServer(server, isSecondary) != true
                    ) {
                        closeSearch()
                        // When a callback is given, invoke returns Unit, so the run block is
                        // skipped and the callback replaces both the snapshot update and the
                        // navigation.
                        onServerSelected?.invoke(server)
                            ?: run {
                                viewModel.updateCandidateSnapshotField {
                                    if (isSecondary) {
                                        it.copy(selectedSecondaryServer = server)
                                    } else {
                                        // A relay picked for the primary role clears the free VPN
                                        // server, so the two never coexist and the current relay
                                        // becomes visible again.
                                        it.copy(selectedPrimaryServer = server, freeVpnServer = null)
                                    }
                                }
                                // Returns to the previous screen only after the snapshot has been
                                // updated.
                                navController.navigateUp()
                            }
                    }
                },
                serverRole = serverRole,
                alreadyInUseSid = alreadyInUseSid,
                onAccountAction = {
                    closeSearch()
                    navController.navigate(
                        if (userInfo?.guest != true && userInfo?.v4User == 0) "Credits" else "Account",
                    )
                },
                favoriteSids = favoriteServers,
                recentSids = viewModel.recentServers,
                onToggleFavorite = viewModel::toggleFavoriteServer,
                onRetry = { refreshKey++ },
                onQueryChange = { value -> viewModel.saveNodeListOptions(value, viewModel.nodeSort) },
                onSortChange = { value -> viewModel.saveNodeListOptions(viewModel.nodeSearchQuery, value) },
            )
        }
    }
}

/**
 * Stateless list body. It filters and sorts the servers, splits them into sections and routes
 * every tap through one gate, choose, that applies the edit, active, already-used and PBE rules.
 */
@Composable
fun UiServerSelectionContent(
    servers: List<SerializableStaticNodeInfo>,
    info: SerializableStaticNodeInfo?,
    query: String,
    sort: String,
    isLoading: Boolean,
    isPbeScreen: Boolean,
    isEditable: Boolean,
    vpnIsActive: Boolean,
    guestCtaTextRes: Int,
    onQueryChange: (String) -> Unit,
    onSortChange: (String) -> Unit,
    onRetry: () -> Unit,
    onAccountAction: () -> Unit,
    onSelected: (SerializableStaticNodeInfo) -> Unit,
    modifier: Modifier = Modifier,
    isCurrentServerActive: (SerializableStaticNodeInfo) -> Boolean = { true },
    serverRole: String? = null,
    alreadyInUseSid: Int? = null,
    favoriteSids: Set<Int> = emptySet(),
    recentSids: List<Int> = emptyList(),
    onToggleFavorite: ((Int) -> Unit)? = null,
    isGuest: Boolean = false,
) {
    // While the keyboard is open, the help text, role, Auto, country, current, favourite, recent
    // and sort items are hidden, so results get the space.
    val imeVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    val searching = query.isNotBlank()
    val closeSearch = rememberCloseConnectionSearch()
    // Its value is a key of eligibleSortedSidValues, so a change reruns filterAndSortServers even
    // when servers are unchanged. The state itself is handed to ServerSortItem.
    val feedbackRefreshState = remember { mutableIntStateOf(0) }
    val feedbackRefreshKey by feedbackRefreshState
    // The state object itself is handed to CountryFilterItem, which can set the country directly.
    val selectedCountryState = rememberSaveable { mutableStateOf<String?>(null) }
    var selectedCountryCode by selectedCountryState
    val context = LocalConfiguration.current
    val locale = context.locales[0]
    // Only changes of sid or location recompute the sorted and country lists
    val serverKeys = remember(servers) { servers.map { it.sid to it.location } }
    // associateBy keeps the last server for a repeated sid.
    val serversBySid = remember(servers) { servers.associateBy { it.sid } }
    // Only sids are kept, so the order stays put while ping values update, until a key changes.
    // Rows still pick up fresh server objects through serversBySid.
    val eligibleSortedSidValues =
        remember(serverKeys, feedbackRefreshKey, query, sort, isPbeScreen, locale) {
            filterAndSortServers(servers, query, sort, isPbeScreen, locale).map { it.sid }
        }
    // Codes follow the PBE filter, are deduplicated and are sorted by country name in the current
    // locale. For example, AT and DE give Austria before Germany in English.
    val availableCountryCodes =
        remember(serverKeys, isPbeScreen, locale) {
            servers
                .asSequence()
                .filter { server -> !isPbeScreen || server.isPbeNode() }
                .mapNotNull { server -> serverLabel(server.location, locale).countryCode }
                .distinct()
                .sortedWith(
                    compareBy { code ->
                        Locale
                            .Builder()
                            .setRegion(code)
                            .build()
                            .getDisplayCountry(locale)
                    },
                ).toList()
        }
    // Clears a selected country that is no longer offered, such as after the list shrinks or the
    // PBE filter applies.
    LaunchedEffect(availableCountryCodes) {
        if (selectedCountryCode !in availableCountryCodes) {
            selectedCountryCode = null
        }
    }
    // Holds server objects, not sids, in the sorted order; a null country means no filter.
    val countryFilteredSids =
        eligibleSortedSidValues.mapNotNull(serversBySid::get).filter { server ->
            selectedCountryCode == null || serverLabel(server.location, locale).countryCode == selectedCountryCode
        }
    // Favourites leave out the current server so it is not shown twice.
    val favoriteRows =
        if (!searching && !imeVisible) {
            countryFilteredSids.filter { it.sid in favoriteSids && (info == null || it.sid != info.sid) }
        } else {
            emptyList()
        }
    val recentRows =
        if (!searching && !imeVisible) {
            // Recents follow the order of recentSids and include only servers that pass the
            // filters.
            recentSids.mapNotNull { sid ->
                countryFilteredSids.find { server -> server.sid == sid }
            }.filterNot { server -> server.sid in favoriteSids } // Remove items already in favorites
                .filterNot { server -> info != null && server.sid == info.sid }
        } else {
            emptyList()
        }
    // The current non-Auto server is refreshed from the list by sid, with info used if it is not
    // listed. On a PBE screen it is kept only if it is a PBE node.
    val childServer =
        info?.takeIf { child -> child.location != "Auto" }?.let { child ->
            serversBySid[child.sid] ?: child
        }.takeIf { child -> !isPbeScreen || child?.isPbeNode() == true }
    val showCurrentServer = !searching && !imeVisible && childServer != null
    // A list holding only Auto entries counts as having no real servers, which hides the country
    // filter and sort controls.
    val hasRealServers = servers.any { it.location != "Auto" }
    // A dark surface, with luminance below 0.5, uses the light accent color, and a light surface
    // uses the dark one.
    val accentColor =
        colorResource(
            if (MaterialTheme.colorScheme.surface.luminance() < 0.5f) {
                R.color.welvilin_light
            } else {
                R.color.welvilin_dark
            },
        )
    // The name sort options are extended with ping ascending and descending keys.
    val sortOptions =
        serverNameSortOptions + listOf(
            "RTT_ASC" to R.string.servers_sort_ping,
            "RTT_DESC" to R.string.servers_sort_ping_desc,
        )
    // The rows hand over the whole server; favourites are kept by sid.
    val onFavoriteServer = onToggleFavorite?.let { toggle -> { server: SerializableStaticNodeInfo -> toggle(server.sid) } }
    // Every row, including Auto and the current server, calls this gate, so taps on disabled or
    // ineligible servers do nothing.
    val choose: (SerializableStaticNodeInfo) -> Unit = choose@{ server ->
        if (isEditable && isCurrentServerActive(server)) {
            // The server already used for the other role can't be picked again
            if (server.location != "Auto" && server.sid == alreadyInUseSid) return@choose
            // On a PBE screen, non-PBE servers are ignored silently.
            if (!isPbeScreen || server.isPbeNode()) {
                closeSearch()
                onSelected(server)
            }
        }
    }
    Column(
        modifier = modifier.fillMaxSize().imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Typing resets the country filter so search covers all countries.
        UiConnectionSearchField(
            query = query,
            onQueryChange = {
                selectedCountryCode = null
                onQueryChange(it)
            },
            placeholder = R.string.servers_search,
            modifier = Modifier.testTag("server-search"),
        )
        if (!imeVisible && !searching) {
            Text(
                text = stringResource(R.string.workflow_ping_help),
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth().testTag("server-results"),
            contentPadding = PaddingValues(bottom = 16.dp),
        ) {
            if (!imeVisible && !searching && serverRole != null) {
                item(key = "role") { RoleItem(serverRole) }
            }
            // The connection note is shown even while searching or typing.
            if (vpnIsActive) item(key = "connection") { ConnectionItem() }
            // The access note stays visible during search, so the restriction is always explained.
            if (!imeVisible && isPbeScreen) {
                item(key = "access") { AccessItem(isGuest, onAccountAction, guestCtaTextRes) }
            }
            // Auto is not offered on a PBE screen.
            if (!imeVisible && !searching && !isPbeScreen) {
                item(key = "automatic") {
                    AutoServerItem(info, isEditable, choose, accentColor)
                }
            }
            if (!imeVisible && hasRealServers) {
                item(key = "country") {
                    CountryFilterItem(availableCountryCodes, selectedCountryState)
                }
            }
            if (showCurrentServer && childServer != null) {
                item(key = "current") {
                    CurrentServerItem(
                        accentColor,
                        childServer,
                        isEditable,
                        isCurrentServerActive,
                        alreadyInUseSid,
                        choose,
                        favoriteSids,
                        onToggleFavorite,
                    )
                }
            }
            // Favourites come first, then recents, and each section gets a title item only when it
            // has rows.
            listOf(
                R.string.connection_favorites to favoriteRows,
                R.string.connection_recent to recentRows,
            ).forEach { (titleRes, rows) ->
                if (rows.isNotEmpty()) {
                    // SectionTitleItem returns item content that is called with this scope and the
                    // index.
                    items(1, key = { "shortcut-$titleRes" }, itemContent = { SectionTitleItem(titleRes)(this, it) })
                    // String keys prefixed with "shortcut-" keep these rows distinct from the main
                    // list, which is keyed by integer sid.
                    items(
                        rows.size,
                        key = { index ->
                            "shortcut-${rows[index].sid}"
                        },
                        itemContent = { UiServerSelectionItemContent(rows, isEditable, isCurrentServerActive, alreadyInUseSid, choose, favoriteSids, onFavoriteServer)(this, it) },
                    )
                }
            }
            if (!imeVisible && hasRealServers) {
                item(key = "sort") {
                    ServerSortItem(
                        countryFilteredSids,
                        sort,
                        sortOptions,
                        onSortChange,
                        feedbackRefreshState,
                    )
                }
            }
            // ServerSelectionMessageItem chooses the message from the loading, real-server and
            // search flags, and can clear the query through onQueryChange.
            if (countryFilteredSids.isEmpty()) {
                item(key = "empty") {
                    with(ServerSelectionMessageItem(isLoading, hasRealServers, onRetry, searching, onQueryChange)) { Content() }
                }
            }
            // Removes servers already shown in the current, favourite or recent sections. The in
            // checks compare objects taken from the same countryFilteredSids list.
            val listedRows =
                countryFilteredSids.filterNot { server ->
                    (showCurrentServer && childServer != null && server.sid == childServer.sid) ||
                        server in favoriteRows ||
                        server in recentRows
                }
            items(
                listedRows.size,
                key = { listedRows[it].sid },
                itemContent = { ConnectionServerItemContent(listedRows, info, isEditable, isCurrentServerActive, alreadyInUseSid, choose, favoriteSids, onFavoriteServer)(this, it) },
            )
        }
    }
}

/**
 * Draws one relay row: the label, country or already-used text, favourite toggle and a ping column
 * with mean and spread.
 */
@Composable
internal fun ConnectionServerRow(
    server: SerializableStaticNodeInfo,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    excluded: Boolean = false,
    isFavorite: Boolean = false,
    onToggleFavorite: (() -> Unit)? = null,
) {
    val context = LocalConfiguration.current
    val locale = context.locales[0]
    // The label is recomputed only when the location or locale changes.
    val label = remember(server.location, locale) { serverLabel(server.location, locale) }
    UiServerListRow(
        location = server.location,
        label = label,
        selected = selected,
        enabled = enabled,
        tag = "server-${server.sid}",
        onClick = onClick,
        countryName =
            if (excluded) {
                // An excluded server shows the already-used text in place of its country name.
                stringResource(R.string.editor_server_already_used)
            } else {
                label.countryName
            },
        isFavorite = isFavorite,
        onFavoriteClick = onToggleFavorite,
    ) { primary ->
        Column(horizontalAlignment = Alignment.End) {
            // toInt truncates, so an average of 42.9 shows as "42 ms"; an em dash appears until a
            // ping has been measured.
            Text(
                text = if (server.hasMeasuredPing) "${server.rttAvg.toInt()} ms" else "\u2014",
                color = if (!selected) MaterialTheme.colorScheme.onSurface else primary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            // The spread appears only for a measured, finite and non-negative value. For example,
            // 3.6 shows as "±3 ms"; otherwise the pending text appears.
            Text(
                text =
                    if (server.hasMeasuredPing && server.rttStddev.isFinite() && server.rttStddev >= 0f) {
                        "\u00b1${server.rttStddev.toInt()} ms"
                    } else {
                        stringResource(R.string.servers_ping_pending)
                    },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * Wraps the public VPN picker and applies the same rule as the relay tab: a caller callback, or
 * else a snapshot update followed by back navigation.
 */
@Composable
private fun PublicVpnSection(
    editable: Boolean,
    modifier: Modifier,
    config: SerializableSnapshotConfig?,
    onServerSelected: ((FreeVpnServer) -> Unit)?,
    viewModel: UiModelAppView,
    navController: NavHostController,
    uiState: UiModelAppState,
) {
    // The edit flag is passed as connected, and the picker is compact while the VPN is active.
    UiFreeVpnServerPicker(
        server = config?.freeVpnServer,
        connected = editable,
        onSelected = { server ->
            // As on the relay tab, a caller-supplied callback replaces both the snapshot update and
            // the navigation.
            onServerSelected?.invoke(server)
                ?: run {
                    // withFreeVpnServer stores the chosen free server in the candidate snapshot.
                    viewModel.updateCandidateSnapshotField { it.withFreeVpnServer(server) }
                    navController.navigateUp()
                }
        },
        modifier = modifier,
        compact = uiState.vpnIsActive,
    )
}

@Composable
private fun LazyItemScope.RoleItem(role: String) {
    Text(
        text = role,
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * Shown while the VPN is on: a change is prepared while the current connection stays up.
 */
@Composable
internal fun LazyItemScope.ConnectionItem() {
    Text(
        text = stringResource(R.string.connection_preparing_keep_connected),
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Tells an account without paid access that only free servers can be picked, and offers the
 * account action named by actionRes.
 */
@Composable
private fun LazyItemScope.AccessItem(isGuest: Boolean, onAccountAction: () -> Unit, actionRes: Int) {
    Column(modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) {
        // Guests see the free-only text, and other accounts without paid access see the PBE-only
        // description.
        Text(
            text = stringResource(if (isGuest) R.string.guest_free_only else R.string.connection_pbe_only_description),
            style = MaterialTheme.typography.bodyMedium,
        )
        // The test tag lets UI tests find the account action button.
        TextButton(onClick = onAccountAction, modifier = Modifier.testTag("server-account-action")) {
            Text(stringResource(actionRes))
        }
    }
}
