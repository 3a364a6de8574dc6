/*
 * Flow collector that turns each emitted login flag into the two snapshot loading flags of the UI
 * state.
 */
package net.welvilin.vpn.ng.ui.model

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class LoadingStateCollector(private val viewModel: WelvilinAppViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(loggedIn: Boolean) {
        // true sets loaded and clears loading, and false does the reverse.
        viewModel._uiState.update { state ->
            state.copy(
                isSnapshotsLoading = !loggedIn,
                isSnapshotsLoaded = loggedIn,
            )
        }
    }
}
