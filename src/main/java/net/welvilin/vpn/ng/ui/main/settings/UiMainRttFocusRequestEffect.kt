/*
 * Effect block, shaped like a LaunchedEffect body, that requests focus through the held
 * FocusRequester once it runs.
 */
package net.welvilin.vpn.ng.ui.main.settings

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

private class UiMainRttFocusRequestEffect(
    private val focusRequester: FocusRequester,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(
        coroutineScope: CoroutineScope,
    ) {
        focusRequester.requestFocus()
    }
}
