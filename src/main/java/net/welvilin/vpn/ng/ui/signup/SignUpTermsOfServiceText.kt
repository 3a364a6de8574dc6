/*
 * Shows the localized terms of service string as plain text.
 */
package net.welvilin.vpn.ng.ui.signup

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.welvilin.vpn.ng.R

/**
 * As a RowScope extension, it must be placed within a Row's content lambda.
 */
@Composable
fun RowScope.SignUpTermsOfServiceText() {
    Text(text = stringResource(id = R.string.terms_of_service))
}
