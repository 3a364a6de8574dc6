/*
 * Gathers every input of the destination selection list into one object that serves as a function
 * of LazyListScope. These inputs are the search flag, the visible and full destination lists, the
 * country filter, favorites, recents, the selected key and the callbacks. When invoked, it
 * forwards them unchanged, in declaration order, to uiDestinationSelectionContentLazy, with the
 * scope as the final argument.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

import net.welvilin.vpn.ng.serializable.SerializableDestinationHint

class UiMainDashboardSnapshotNodeSelectionDestinationHintPickOneScreenKtExternalSyntheticLambda8(
    val searching: Boolean,
    val visibleDestinations: List<SerializableDestinationHint>,
    val closeSearch: () -> Unit,
    val showRegionHelp: MutableState<Boolean>,
    val onManualServer: (() -> Unit)?,
    val countries: List<String>,
    val country: MutableState<String>,
    val loading: Boolean,
    val destinations: List<SerializableDestinationHint>,
    val onRetry: () -> Unit,
    val favoritesEnabled: Boolean,
    val onSelected: (SerializableDestinationHint) -> Unit,
    val labels: Map<String, DestinationLabel>,
    val favorites: Set<String>,
    val recent: List<String>,
    val selectedKey: String,
    val onFavorite: (String) -> Unit
) : (LazyListScope) -> Unit {
    /**
     * The argument order must match uiDestinationSelectionContentLazy's parameters. Several of
     * these share a type (three Booleans, two destination lists, two plain callbacks), so a
     * swapped pair would still compile.
     */
    override fun invoke(scope: LazyListScope) {
        uiDestinationSelectionContentLazy(
            searching,
            visibleDestinations,
            closeSearch,
            showRegionHelp,
            onManualServer,
            countries,
            country,
            loading,
            destinations,
            onRetry,
            favoritesEnabled,
            onSelected,
            labels,
            favorites,
            recent,
            selectedKey,
            onFavorite,
            scope
        )
    }
}
