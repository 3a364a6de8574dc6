/*
 * Shows an icon button that sets the shared query state to an empty string, which recomposes
 * everything that reads it.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.app_selection

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ClearQueryButton(query: MutableState<String>) {
  IconButton(onClick = { query.value = "" }, content = AppSelectionScreenComposables.clearQueryIcon)
}
