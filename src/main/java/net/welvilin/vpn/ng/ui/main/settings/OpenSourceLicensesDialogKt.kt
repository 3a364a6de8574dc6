/*
 * Keeps three composable row lambdas as single shared instances; each draws one text, resolved
 * from string resources when it is composed.
 */
package net.welvilin.vpn.ng.ui.main.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.welvilin.vpn.ng.R

// Button contents of the open source licenses dialog.
internal object `ComposableSingletons$OpenSourceLicensesDialogKt` {
    /**
     * Uses the platform's OK string, so its wording follows the device locale.
     */
    @Suppress("ktlint:standard:property-naming")
    val `lambda-1`: @Composable RowScope.() -> Unit = {
        Text(stringResource(android.R.string.ok))
    }

    /**
     * Uses the platform's cancel string.
     */
    @Suppress("ktlint:standard:property-naming")
    val `lambda-2`: @Composable RowScope.() -> Unit = {
        Text(stringResource(android.R.string.cancel))
    }

    /**
     * Takes its text from the app's own resources rather than the platform's.
     */
    @Suppress("ktlint:standard:property-naming")
    val `lambda-3`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.licenses_openvpn_source))
    }
}
