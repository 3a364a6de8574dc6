/*
 * Keeps the route_prepare_later label as a RowScope composable inside an object; the lambda is
 * built once, so each recomposition passes the identical instance to its slot.
 */
package net.welvilin.vpn.ng.ui.main.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.welvilin.vpn.ng.R

internal object UiConnectionPreparationContentSingletons {
    internal val prepareLaterLabel: @Composable RowScope.() -> Unit =
        {
            Text(
                stringResource(R.string.route_prepare_later)
            )
        }
}
