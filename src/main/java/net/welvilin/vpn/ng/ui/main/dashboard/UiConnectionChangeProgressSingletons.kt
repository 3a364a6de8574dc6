/*
 * Wraps one RowScope composable showing the shared cancel string in an object, so every caller
 * passes the same lambda instance.
 */
package net.welvilin.vpn.ng.ui.main.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.welvilin.vpn.ng.R

internal object UiConnectionChangeProgressSingletons {
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }
}
