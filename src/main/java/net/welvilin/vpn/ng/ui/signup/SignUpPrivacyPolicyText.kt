/*
 * Shows the localized privacy policy string as plain text.
 */
package net.welvilin.vpn.ng.ui.signup

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.welvilin.vpn.ng.R

/**
 * Declared on RowScope, so it can only be called inside a Row's content.
 */
@Composable
fun RowScope.SignUpPrivacyPolicyText() {
    Text(text = stringResource(id = R.string.privacy_policy))
}
