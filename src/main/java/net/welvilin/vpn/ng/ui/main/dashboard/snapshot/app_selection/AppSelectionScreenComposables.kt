/*
 * Holds the app selection screen's fixed slot contents, a clear-search icon and two chip labels,
 * each a composable lambda built once in an object so every caller reuses the same instance.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.app_selection

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.welvilin.vpn.ng.R

/**
 * Fixed contents shared by the app selection's buttons and chips.
 */
internal object AppSelectionScreenComposables {
    /**
     * Its contentDescription names the clear_search action for screen readers.
     */
    val clearQueryIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = stringResource(R.string.clear_search))
    }
    val fullVpnChipLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.connection_all_apps))
    }
    val allAppsChipLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.apps_browse_all))
    }
}
