package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CountryFilterItem(
    private val countries: List<String?>,
    private val countryState: MutableState<String?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The selection is written straight into the hoisted countryState, so the owner recomposes
        // with the new filter. A null country is passed through as is.
        UiCountryFilter(
            countries = countries,
            selectedCountry = countryState.value,
            onCountrySelected = { country -> countryState.value = country },
        )
    }
}
