/*
 * Groups four discard-flow composables: two RowScope labels and two receiver-less ones suited to
 * plain slots such as a dialog title and body. The top-level ConnectionSetup values render these
 * same four strings separately.
 */
package net.welvilin.vpn.ng.ui.main.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.welvilin.vpn.ng.R

internal object UiQuickConnectionScreenSingletons {
    internal val discardLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.connection_discard))
    }

    internal val keepEditingLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.connection_keep_editing))
    }

    internal val discardTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.connection_discard_title))
    }

    internal val discardMessage: @Composable () -> Unit = {
        Text(stringResource(R.string.connection_discard_message))
    }
}
