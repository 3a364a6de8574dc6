/*
 * Holds one shared composable lambda that shows the localized connection-retry text inside any
 * slot whose content runs in a RowScope.
 */
package net.welvilin.vpn.ng.ui.main.credits

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.welvilin.vpn.ng.R

/**
 * As a top-level val, every call site gets the same lambda instance.
 */
internal val connectionRetryLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = stringResource(id = R.string.connection_retry))
}
