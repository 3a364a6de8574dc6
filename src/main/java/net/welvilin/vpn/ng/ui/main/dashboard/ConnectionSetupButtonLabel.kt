/*
 * Renders a Compose button label from a shared error state. It shows the retry text while an error
 * message is set and the connect text when the error is null, recomposing when that state changes.
 */
package net.welvilin.vpn.ng.ui.main.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import net.welvilin.vpn.ng.R

internal class ConnectionSetupButtonLabel(private val error: MutableState<String?>) {
    @Composable
    operator fun invoke(buttonScope: RowScope) {
        val text = if (error.value != null) R.string.route_prepare_retry else R.string.workflow_connect
        Text(stringResource(text))
    }
}
