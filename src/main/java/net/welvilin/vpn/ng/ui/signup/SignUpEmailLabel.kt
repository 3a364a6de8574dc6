/*
 * Renders the localized email string as a plain text label, read from resources during
 * composition.
 */
package net.welvilin.vpn.ng.ui.signup

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.welvilin.vpn.ng.R

@Composable
fun SignUpEmailLabel() {
        Text(stringResource(id = R.string.email))
}
