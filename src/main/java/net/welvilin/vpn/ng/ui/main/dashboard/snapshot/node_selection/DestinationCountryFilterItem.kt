/*
 * Renders a country filter inside a lazy list item, reading the chosen country from shared state
 * and writing the value passed to its callback back into it.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DestinationCountryFilterItem(
    val countries: List<String>,
    val country: MutableState<String?>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        UiCountryFilter(countries, country.value, { selected ->
            country.value = selected
        })
    }
}
