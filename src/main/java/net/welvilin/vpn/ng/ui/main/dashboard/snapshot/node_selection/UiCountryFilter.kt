/*
 * Shows a country-code filter as a text button that opens a dropdown menu. Picking "all countries"
 * passes null to onSelect, picking a country passes its code, and either choice closes the menu.
 * Labels come from the device's first configured locale, which turns region codes into localized
 * country names, and the list is sorted by those names rather than by code.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import net.welvilin.vpn.ng.R
import java.util.Locale

@Composable
fun UiCountryFilter(
    countries: List<String>,
    selected: String?,
    onSelect: (String?) -> Unit,
) {
    // With no countries nothing is drawn, so any current selection is not shown either.
    if (countries.isEmpty()) return

    // remember keeps the open or closed state across recompositions, and it resets when the filter
    // leaves composition.
    var expanded by remember { mutableStateOf(false) }
    val locales = androidx.compose.ui.platform.LocalConfiguration.current.locales
    // Both the labels and the sort order follow this first locale in the configuration's list.
    val locale = locales[0]

    Box(Modifier.padding(horizontal = 16.dp)) {
        TextButton(
            onClick = { expanded = true },
            modifier = Modifier.testTag("country-filter"),
        ) {
            // A null selection shows the same text as the "all" menu item.
            Text(selected?.let { code -> locale.displayName(code) } ?: stringResource(R.string.connection_all_countries))
            androidx.compose.material3.Icon(Icons.Default.ArrowDropDown, null)
        }
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier.heightIn(max = 360.dp),
        ) {
            DropdownMenuItem(
                text = { Text(stringResource(R.string.connection_all_countries)) },
                onClick = {
                    onSelect(null)
                    expanded = false
                },
                modifier = Modifier.testTag("country-all"),
            )
            // Duplicate codes produce duplicate items that share one test tag.
            countries.sortedBy { locale.displayName(it) }.forEach { code ->
                DropdownMenuItem(
                    text = { Text(locale.displayName(code)) },
                    onClick = {
                        onSelect(code)
                        expanded = false
                    },
                    modifier = Modifier.testTag("country-$code"),
                )
            }
        }
    }
}

/**
 * For example, "DE" shown under an English locale gives "Germany". Builder.setRegion throws
 * IllformedLocaleException for codes that are not two letters or three digits.
 */
private fun Locale.displayName(countryCode: String): String =
    java.util.Locale.Builder()
        .setRegion(countryCode)
        .build()
        .getDisplayCountry(this)
