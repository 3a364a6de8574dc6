/*
 * Shows the selected-filter string with the size of selectedIds as its format argument, so an
 * empty set shows zero.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.app_selection

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

@Composable
internal fun SelectedCountLabel(selectedIds: Set<String>) {
  Text(text = stringResource(net.welvilin.vpn.ng.R.string.apps_selected_filter, selectedIds.size))
}
