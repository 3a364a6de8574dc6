/*
 * Shows a snackbar saying no browser could be opened, formatting the url into the
 * signin_browser_unavailable string via the nav controller's context, and suspends until the
 * snackbar is dismissed.
 */
package net.welvilin.vpn.ng.ui.main.problem_report

import androidx.compose.material3.SnackbarHostState
import androidx.navigation.NavHostController
import net.welvilin.vpn.ng.R

suspend fun showBrowserUnavailable(
    snackbarHostState: SnackbarHostState,
    navController: NavHostController,
    url: String?,
) {
    snackbarHostState.showSnackbar(
        navController.context
            .getString(R.string.signin_browser_unavailable, url),
    )
}
