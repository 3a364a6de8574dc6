/*
 * Wraps the app selection screen's state and callbacks in one object that can be passed wherever a
 * LazyListScope content lambda is expected. When it is invoked, it forwards every captured value
 * and the receiving scope to buildAppSelectionList. It keeps no mutable state of its own, but
 * queryState is a shared MutableState that other code can write to.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.app_selection

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

/**
 * Builds the app selection list by handing the captured screen state to [buildAppSelectionList].
 */
internal class AppSelectionListContent(
    private val isEnabled: Boolean,
    private val isFullVpn: Boolean,
    private val isReverse: Boolean,
    private val isSelectionEnabled: Boolean,
    private val isSelectedOnly: Boolean,
    private val apps: List<AppInfo>,
    private val isFiltering: Boolean,
    private val accent: Color,
    private val onModeSelected: (Boolean) -> Unit,
    private val isLoadingApps: Boolean,
    private val queryState: MutableState<String>,
    private val selectedIds: Set<String>,
    private val onBack: () -> Unit,
    private val query: String,
    private val content: @Composable () -> Unit,
    private val background: Color,
    private val item: @Composable LazyItemScope.() -> Unit,
    private val packageNames: Set<String>
) : (LazyListScope) -> Unit {
  /**
   * Each call rebuilds the list content from the constructor values; nothing is cached between
   * calls.
   */
  public override operator fun invoke(scope: LazyListScope) {
    // The arguments are positional, so their order must match buildAppSelectionList's parameters.
    // Adjacent Booleans, Colors and String sets would still compile if swapped.
    buildAppSelectionList(
        isEnabled, isFullVpn, isReverse, isSelectionEnabled, isSelectedOnly, apps,
        isFiltering, accent, onModeSelected, isLoadingApps, queryState, selectedIds,
        onBack, query, content, background, item, packageNames, scope)
  }
}
