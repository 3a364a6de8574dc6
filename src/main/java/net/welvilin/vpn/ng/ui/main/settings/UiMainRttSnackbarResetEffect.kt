/*
 * LaunchedEffect-shaped block that shows the reset message in the snackbar host.
 */
package net.welvilin.vpn.ng.ui.main.settings

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

private class UiMainRttSnackbarResetEffect(
    private val snackbarHostState: SnackbarHostState,
    private val resetRequested: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(
        coroutineScope: CoroutineScope,
    ) {
        // showSnackbar suspends until the snackbar is dismissed or acted on.
        snackbarHostState.showSnackbar(resetRequested)
    }
}
