/*
 * Renders one destination row of a lazy list. The entry at the given index is shown as a list item
 * with headline, supporting text, a check mark when it matches the selected location, and a star
 * button. Tapping the row runs a remembered select action built from closeSearch, onSelected and
 * the hint, but only while selectionEnabled is true. The star runs a remembered favorite action.
 * Favorite state is looked up in favorites by destinationKey(hint), so the set must hold keys in
 * that same form.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource

import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.serializable.SerializableDestinationHint

internal class DestinationHintItemContent(
  private val items: List<Any?>,
  private val selectionEnabled: Boolean,
  private val closeSearch: () -> Unit,
  private val onSelected: (SerializableDestinationHint) -> Unit,
  private val labels: Map<String, DestinationLabel>,
  private val favorites: Set<String>,
  private val recent: List<String>,
  private val selectedLocation: String?,
  private val onFavorite: (String) -> Unit,
) {
  @Composable
  operator fun invoke(
    item: LazyItemScope,
    index: Int,
  ) {
    // The entry at index must be a SerializableDestinationHint; any other value, including null,
    // makes this cast throw.
    val hint = items[index] as SerializableDestinationHint
    val rowModifier = Modifier.testTag("destination-${hint.iid}-${hint.rid}")
    // Keyed on the callbacks and the hint, so the same action object is reused across
    // recompositions until one of them changes.
    val select = remember(closeSearch, onSelected, hint) {
      DestinationSelectAction(closeSearch, onSelected, hint)
    }
    ListItem(
      headlineContent = {
        DestinationItemHeadline(hint)()
      },
      modifier = rowModifier.clickable(enabled = selectionEnabled, onClick = select),
      supportingContent = {
        DestinationItemSupportingText(labels, hint, favorites, recent)()
      },
      trailingContent = {
        Row(verticalAlignment = Alignment.CenterVertically) {
          // Compares by location only, so every hint that shares the selected location shows the
          // check.
          if (selectedLocation == hint.location) {
            Icon(
              imageVector = Icons.Default.Check,
              contentDescription = stringResource(R.string.connection_selected),
            )
          }
          val favorite = favorites.contains(destinationKey(hint))
          val toggleFavorite = remember(onFavorite, hint) {
            DestinationFavoriteAction(onFavorite, hint)
          }
          IconButton(onClick = toggleFavorite) {
            Icon(
              imageVector = if (favorite) Icons.Default.Star else Icons.Default.StarBorder,
              contentDescription = stringResource(
                if (favorite) R.string.connection_favorite_remove else R.string.connection_favorite_add,
                hint.location,
              ),
            )
          }
        }
      },
    )
    HorizontalDivider()
  }
}
