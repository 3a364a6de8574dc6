/*
 * Draws two chips that toggle a shared Boolean: the first sets it to false, and the second,
 * labelled with the selection count, sets it to true. Because both read the same state, exactly
 * one of them appears selected.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.app_selection

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

@Composable
internal fun FlowRowScope.SelectedOnlyChips(selectedOnly: MutableState<Boolean>, selectedIds: Set<String>) {
  FilterChip(selected = !selectedOnly.value, onClick = { selectedOnly.value = false }, label = AppSelectionScreenComposables.allAppsChipLabel)
  // The test tag lets UI tests find this chip by tag.
  FilterChip(selected = selectedOnly.value, onClick = { selectedOnly.value = true }, label = { SelectedCountLabel(selectedIds) }, modifier = Modifier.testTag("apps-selected-filter"))
}
