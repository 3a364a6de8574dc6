/*
 * Builds the localized no-browser message around a fixed web address and shows it in the given
 * snackbar host, suspending until dismissed.
 */
package net.welvilin.vpn.ng.ui.main.account

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import net.welvilin.vpn.ng.R

suspend fun showBrowserUnavailableSnackbar(snackbarHostState: SnackbarHostState, context: Context) {
    val message = context.getString(
        R.string.signin_browser_unavailable,
        "https://vpnservice.example/admin/user/dataplan/modify"
    )
    snackbarHostState.showSnackbar(message)
}
