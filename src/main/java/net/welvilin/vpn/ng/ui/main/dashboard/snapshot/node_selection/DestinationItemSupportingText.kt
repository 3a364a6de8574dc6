/*
 * Builds the secondary line of a destination row from two parts: a country name looked up by
 * location, and a favorites or recent tag. When both parts are blank, no line is shown.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.serializable.SerializableDestinationHint

internal class DestinationItemSupportingText(
    val labels: Map<String, DestinationLabel>,
    val destination: SerializableDestinationHint,
    val favorites: Set<String>,
    val recent: List<String>
) {
    // Shows the country name and a favorites/recent tag, joined by a middle dot.
    @Composable
    operator fun invoke() {
        val countryName = labels[destination.location]?.countryName ?: ""
        // Favorites take precedence over recent, so a key found in both lists gets only the
        // favorites tag.
        val tag = if (favorites.contains(destinationKey(destination))) {
            stringResource(R.string.connection_favorites)
        } else if (recent.contains(destinationKey(destination))) {
            stringResource(R.string.connection_recent)
        } else {
            ""
        }
        if (countryName.isBlank() && tag.isBlank()) {
            return
        }
        // Blank parts are dropped before joining, so a row with only a tag shows that tag alone,
        // without a stray middle dot.
        Text(listOf(countryName, tag).filter { !it.isBlank() }.joinToString(" \u00b7 "))
    }
}
