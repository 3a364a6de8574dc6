/*
 * Renders one row of a lazy list of apps, given the row's index, and is itself the composable
 * item-content function for that row. invoke looks up the AppInfo for the index, works out whether
 * it is checked, and reports each toggle to onAppSelected along with the requested new state. The
 * whole row handles input, while the trailing Checkbox only mirrors the state.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.app_selection

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal class AppSelectionItem(
    private val items: List<AppInfo>,
    private val fullVpn: Boolean,
    private val selectedIds: Set<String>,
    private val selectionEnabled: Boolean,
    private val onAppSelected: (AppInfo, Boolean) -> Unit,
    private val accent: Color,
    private val onAccent: Color,
    private val appIcon: @Composable (AppInfo) -> Unit,
    private val duplicateNames: Set<String>,
    private val search: String,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val info = items[index]
        // With fullVpn true, every row shows unchecked, even one whose package is in selectedIds.
        val checked = !fullVpn && info.packageName in selectedIds
        // toggleable makes the whole row the tap target and passes the negated checked value to
        // onValueChange; when selectionEnabled is false, taps are ignored.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .toggleable(
                        value = checked,
                        enabled = selectionEnabled,
                        role = Role.Checkbox,
                        onValueChange = { onAppSelected(info, it) },
                    ).padding(horizontal = 16.dp, vertical = 8.dp)
                    .heightIn(min = 40.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A fixed 36dp box keeps the text column aligned whatever size appIcon draws.
            Box(modifier = Modifier.size(36.dp), contentAlignment = Alignment.Center) { appIcon(info) }
            // weight(1f) gives the text the remaining width, so the checkbox stays at the end and
            // long names are ellipsized.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = info.appName,
                    style = MaterialTheme.typography.bodyLarge,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // Show the package name when the label alone is ambiguous or only the package matches the search
                val showSubLabel =
                    info.appName in duplicateNames ||
                        (search.isNotEmpty() &&
                            info.packageName.contains(search, ignoreCase = true) &&
                            !info.appName.contains(search, ignoreCase = true))
                // Example: label "Mail", package "com.example.mail". Search "example" shows the
                // package line, but search "mail" does not because the label matches too. An empty
                // search shows it only for duplicate labels.
                if (showSubLabel) {
                    Text(
                        text = info.packageName,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
            // With onCheckedChange null, the checkbox takes no input of its own, so each tap is
            // handled once, by the row's toggleable.
            Checkbox(
                checked = checked,
                onCheckedChange = null,
                enabled = selectionEnabled,
                colors =
                    CheckboxDefaults.colors(
                        checkedColor = accent,
                        checkmarkColor = onAccent,
                    ),
            )
        }
    }
}
