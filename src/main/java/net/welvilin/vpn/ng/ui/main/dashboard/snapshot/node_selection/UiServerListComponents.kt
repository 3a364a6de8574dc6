/*
 * Builds the Compose pieces of a server list. These are a two-tab switch between free and relay
 * providers, a selectable row per server with an optional favorite toggle and a caller-supplied
 * trailing slot, a header with a count and a sort dropdown, and a message block for loading or
 * other states with an optional action. Callers own the selection, sort key and favorites, pass
 * them in and receive changes through callbacks. Only the header keeps local state, which is
 * whether its dropdown is open. The row, header and message each work out the same accent color
 * from the surface luminance.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SecondaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.welvilin.vpn.ng.R

/**
 * Each pair maps a sort key to its label resource. The header matches these keys against its
 * `sort` argument, and any key not in the list shows the `servers_sort_name` label.
 */
val serverNameSortOptions =
    listOf(
        "LOCATION_ASC" to R.string.servers_sort_name,
        "LOCATION_DESC" to R.string.servers_sort_name_desc,
    )

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UiServerProviderTabs(showFree: Boolean, onSelected: (Boolean) -> Unit) {
    // Index 0 is the relay tab and index 1 the free tab. This must match the `listOf(false, true)`
    // order below, or the indicator would sit under the wrong tab.
    SecondaryTabRow(selectedTabIndex = if (showFree) 1 else 0) {
        listOf(false, true).forEach { isFree ->
            Tab(
                selected = showFree == isFree,
                onClick = { onSelected(isFree) },
                modifier = Modifier.testTag(if (isFree) "free-vpn-provider" else "relay-provider"),
                text = {
                    Text(
                        text = stringResource(
                            if (isFree) R.string.free_vpn
                            else R.string.welvilin_relay_servers,
                        ),
                        textAlign = TextAlign.Center,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                },
            )
        }
    }
}

/**
 * `location` is never drawn as text. It is used only in the accessibility state and in the
 * favorite button's description. Passing an empty `countryName` hides the second line, and the
 * favorite button appears only when `onFavoriteClick` is non-null.
 */
@Composable
fun UiServerListRow(
    location: String,
    label: ServerLabel,
    selected: Boolean,
    enabled: Boolean,
    tag: String,
    onClick: () -> Unit,
    countryName: String = label.countryName,
    isFavorite: Boolean = false,
    onFavoriteClick: (() -> Unit)? = null,
    trailingContent: @Composable (Color) -> Unit,
) {
    // A surface luminance below 0.5 counts as a dark theme and picks `welvilin_light`. For
    // example, a surface at 0.1 gets the light accent and one at 0.9 gets the dark accent. The
    // header and the message block repeat this rule.
    val accent =
        colorResource(
            if (MaterialTheme.colorScheme.surface.luminance() < 0.5f) R.color.welvilin_light
            else R.color.welvilin_dark
        )
    val selectedLabel = stringResource(R.string.connection_selected)
    // The background and `selectable` come before `padding`, so the tint and the touch area cover
    // the padded edges. `heightIn` comes after the padding, so the content is at least 44dp high
    // and the row at least 68dp.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(
                    if (selected) accent.copy(alpha = 0.09f)
                    else MaterialTheme.colorScheme.surface,
                )
                .selectable(
                    selected = selected,
                    enabled = enabled,
                    role = Role.RadioButton,
                    onClick = onClick,
                )
                .semantics {
                    // A selected row is announced as "location, selected label" and an unselected
                    // row as just the location.
                    stateDescription =
                        if (selected) "$location, $selectedLabel" else location
                }
                .testTag(tag)
                .padding(horizontal = 20.dp, vertical = 12.dp)
                .heightIn(min = 44.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The badge keeps the same tinted background whether or not the row is selected.
        Box(
            modifier =
                Modifier.size(36.dp)
                    .clip(MaterialTheme.shapes.medium)
                    .background(accent.copy(alpha = 0.09f)),
            contentAlignment = Alignment.Center,
        ) {
            // A check mark replaces the country code on the selected row. A missing code shows a
            // dash.
            if (selected)
                Icon(Icons.Default.Check, contentDescription = null, tint = accent)
            else
                Text(
                    text = label.countryCode ?: "—",
                    color = accent,
                    style = MaterialTheme.typography.labelMedium,
                )
        }
        // `weight(1f)` lets the text column take the leftover width, which pushes the favorite
        // button and the trailing content to the end.
        Column(Modifier.weight(1f)) {
            // Only the name is dimmed to half alpha when disabled. The country line and the badge
            // keep full color.
            Text(
                text = label.name,
                color =
                    MaterialTheme.colorScheme.onSurface.copy(
                        alpha = if (enabled) 1f else 0.5f,
                    ),
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.bodyLarge,
            )
            if (countryName.isNotEmpty())
                Text(
                    text = countryName,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
        }
        // The star is its own click target inside the selectable row. Its description is formatted
        // with `location`, and the add or remove wording follows `isFavorite`.
        if (onFavoriteClick != null)
            IconButton(onClick = onFavoriteClick, modifier = Modifier.size(48.dp)) {
                Icon(
                    imageVector =
                        if (isFavorite) Icons.Default.Star else Icons.Default.StarBorder,
                    contentDescription =
                        stringResource(
                            if (isFavorite) R.string.connection_favorite_remove
                            else R.string.connection_favorite_add,
                            location,
                        ),
                    tint =
                        if (isFavorite) accent else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        // The trailing slot gets the accent so the caller's content can match the row's color.
        trailingContent(accent)
    }
}

@Composable
fun UiServerListSortHeader(
    count: Int,
    sort: String,
    options: List<Pair<String, Int>>,
    onSortChange: (String) -> Unit,
    tag: String,
) {
    // This is remembered per composition. The button opens it, and either dismissing the menu or
    // choosing an item closes it.
    var showSort by remember { mutableStateOf(false) }
    val accent =
        colorResource(
            if (MaterialTheme.colorScheme.surface.luminance() < 0.5f) R.color.welvilin_light
            else R.color.welvilin_dark
        )

    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, end = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(R.string.servers_count, count),
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
        // The button and the menu share this Box, so the `DropdownMenu` is placed relative to the
        // button.
        Box(contentAlignment = androidx.compose.ui.Alignment.TopStart) {
            TextButton(
                onClick = { showSort = true },
                modifier = Modifier.testTag(tag),
                colors = ButtonDefaults.textButtonColors(contentColor = accent),
            ) {
                // The label comes from the first option whose key equals `sort`. With
                // `serverNameSortOptions` and `sort = "LOCATION_DESC"` it shows
                // `servers_sort_name_desc`, and an unknown key falls back to `servers_sort_name`.
                Text(
                    text =
                        stringResource(
                            options.firstOrNull { it.first == sort }?.second
                                ?: R.string.servers_sort_name,
                        )
                )
                Icon(Icons.Default.ArrowDropDown, contentDescription = null)
            }
            DropdownMenu(expanded = showSort, onDismissRequest = { showSort = false }) {
                // Picking an item reports it even if it is already the current sort, then closes
                // the menu. The check mark moves only once the caller passes the new `sort` back
                // in.
                options.forEach { (value, label) ->
                    DropdownMenuItem(
                        text = { Text(stringResource(label)) },
                        onClick = {
                            onSortChange(value)
                            showSort = false
                        },
                        trailingIcon = {
                            if (value == sort) {
                                // The check marks the item whose key equals the current `sort`. If
                                // no key matches, no item is checked.
                                Icon(
                                    Icons.Default.Check,
                                    contentDescription = null,
                                    tint = accent,
                                )
                            }
                        },
                    )
                }
            }
        }
    }
}

/**
 * `message` and `actionText` are string resource ids. The action button is shown only when
 * `onAction` is given, and its text defaults to the retry string.
 */
@Composable
fun UiServerListMessage(
    message: Int,
    isLoading: Boolean = false,
    actionText: Int = R.string.servers_retry,
    actionEnabled: Boolean = true,
    actionTag: String? = null,
    onAction: (() -> Unit)? = null,
) {
    val accent =
        colorResource(
            if (MaterialTheme.colorScheme.surface.luminance() < 0.5f) R.color.welvilin_light
            else R.color.welvilin_dark
        )
    Column(
        modifier =
            Modifier
                .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // While loading, the spinner and the message are shown side by side, and no action button
        // is drawn even if `onAction` is set.
        if (isLoading) Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(Modifier.size(20.dp), color = accent, strokeWidth = 2.dp)
            Text(stringResource(message), style = MaterialTheme.typography.bodyMedium)
        }
        else {
            Text(stringResource(message), style = MaterialTheme.typography.bodyMedium)
            // A null `onAction` hides the button entirely. `actionEnabled` only greys it out, and
            // the test tag is added only when `actionTag` is non-null.
            if (onAction != null) {
                TextButton(
                    onClick = onAction,
                    enabled = actionEnabled,
                    modifier = if (actionTag != null) Modifier.testTag(actionTag) else Modifier,
                ) {
                    Text(stringResource(actionText))
                }
            }
        }
    }
}
