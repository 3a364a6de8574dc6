/*
 * Draws one saved connection as a card: a radio button, title, selected badge and overflow menu on
 * top, then the mode, the app summary, the route, an optional connect button and an unavailability
 * notice below. Taps anywhere on the card select it through the outer column's selectable
 * modifier, and they reach onSelect only when canSelect is true. The menuId and deleteId states
 * come from the caller, so several cards can share them. A card's menu is open only while menuId
 * holds that card's id.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig
import net.welvilin.vpn.ng.ui.main.dashboard.UiSelectedAppsSummary

/**
 * Holds every input for one card. Content reads them directly, so a change in any value needs a
 * new instance for the card to show it.
 */
internal class SavedConnectionCardContent(
  private val snapshot: SerializableSnapshotConfig,
  private val selected: Boolean,
  private val canSelect: Boolean,
  private val onSelect: (SerializableSnapshotConfig) -> Unit,
  private val accent: Color,
  private val editable: Boolean,
  private val menuId: MutableState<String?>,
  private val connectionActive: Boolean,
  private val onEdit: (SerializableSnapshotConfig) -> Unit,
  private val deleteId: MutableState<String?>,
  private val onConnect: ((SerializableSnapshotConfig) -> Unit)?,
  private val unavailable: Boolean,
) {
  @Composable
  fun ColumnScope.Content() {
    // The selectable modifier gives the whole column radio-button semantics. The onClick check
    // repeats the enabled flag, so taps are ignored whenever canSelect is false.
    Column(
      modifier =
        Modifier.fillMaxWidth()
          .testTag("saved-connection-${snapshot.id}")
          .selectable(
            selected = selected,
            enabled = canSelect,
            role = Role.RadioButton,
            onClick = { if (canSelect) onSelect(snapshot) },
          ),
    ) {
      Row(
        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 4.dp, end = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // The onClick is null, so the radio button only shows state. Taps go to the parent
        // selectable, which stops the click being handled twice.
        RadioButton(
          selected = selected,
          onClick = null,
          modifier = Modifier.size(24.dp),
          enabled = canSelect,
          colors = RadioButtonDefaults.colors(selectedColor = accent),
        )
        // Blank names fall back to the default connection name
        val title =
          if (snapshot.name.isBlank()) {
            stringResource(R.string.connection_default_name)
          } else {
            snapshot.name
          }
        // The weight(1f) gives the title whatever width is left, so the badge and the menu button
        // keep their size. Long names wrap to two lines and then end in an ellipsis.
        Text(
          text = title,
          modifier = Modifier.weight(1f),
          overflow = TextOverflow.Ellipsis,
          maxLines = 2,
          style = MaterialTheme.typography.titleMedium,
        )
        // The check badge appears only on the selected card. It sits on the accent color at 10%
        // alpha.
        if (selected) {
          Surface(
            shape = MaterialTheme.shapes.small,
            color = accent.copy(alpha = 0.1f),
          ) {
            Icon(
              Icons.Filled.Check,
              contentDescription = null,
              tint = accent,
              modifier = Modifier.padding(4.dp).size(16.dp),
            )
          }
        }
        // The box anchors the dropdown to the menu button, so the menu opens from that corner.
        Box(contentAlignment = Alignment.TopStart) {
          // Writing this card's id into the shared state opens its menu. Any other card whose id
          // no longer matches closes its own menu.
          IconButton(
            onClick = { menuId.value = snapshot.id },
            modifier = Modifier.testTag("saved-menu-${snapshot.id}"),
            enabled = editable,
          ) {
            Icon(
              Icons.Filled.MoreVert,
              contentDescription = stringResource(R.string.menu_settings),
            )
          }
          val expanded = menuId.value == snapshot.id
          // The dismiss lambda is remembered per state object, so recompositions reuse it while
          // the same menuId is passed in.
          val onDismiss = remember(menuId) { { menuId.value = null } }
          DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
            SnapshotDropdownMenuItems(
              editable = editable,
              connectionActive = connectionActive,
              onEdit = onEdit,
              snapshot = snapshot,
              menuId = menuId,
              deleteId = deleteId,
            )
          }
        }
      }
      // A start padding of 48dp lines the details up under the title: 16dp row padding plus the
      // 24dp radio button plus 8dp spacing.
      Column(
        modifier = Modifier.fillMaxWidth().padding(start = 48.dp, end = 16.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
      ) {
        Text(
          text = stringResource(modeTitleResource(snapshot.nodeMode)),
          style = MaterialTheme.typography.bodySmall,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        UiSelectedAppsSummary(snapshot)
        SavedConnectionRoute(snapshot)
        // The button appears only when a connect callback is given, and it is enabled under the
        // same rule as selection. Its label switches to disconnect while a connection is active,
        // but both labels call the same callback.
        onConnect?.let { onConnectAction ->
          Button(
            onClick = { onConnectAction(snapshot) },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            enabled = canSelect,
          ) {
            Text(
              text =
                if (connectionActive) {
                  stringResource(R.string.saved_connection_disconnect)
                } else {
                  stringResource(R.string.saved_connection_connect)
                }
            )
          }
        }
        // The notice is shown in the error color whenever the connection is flagged unavailable.
        if (unavailable) {
          Text(
            text = stringResource(R.string.saved_connection_unavailable),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.error,
          )
        }
      }
    }
  }
}
