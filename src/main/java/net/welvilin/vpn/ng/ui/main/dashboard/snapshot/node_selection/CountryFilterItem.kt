/*
 * Links a caller-owned MutableState to UiCountryFilter. It reads the current country and passes a
 * callback that writes the new choice back, which recomposes every reader of that state.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CountryFilterItem(
    private val countries: List<String>,
    private val countryState: MutableState<String?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The selection is written straight into the hoisted countryState, so the owner recomposes
        // with the new filter. A null country is passed through as is.
        UiCountryFilter(
            countries = countries,
            selected = countryState.value,
            onSelect = { country -> countryState.value = country },
        )
    }
}

@Composable
internal fun LazyItemScope.CountryFilterItem(
    countries: List<String>,
    countryState: MutableState<String?>,
) {
    val country = countryState.value
    UiCountryFilter(
        countries,
        country,
        { countryState.value = it },
    )
}
