/*
 * Shows the toggle glyph for a password field's visibility, using state that the caller flips.
 */
package net.welvilin.vpn.ng.ui.signup

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import net.welvilin.vpn.ng.R

@Composable
internal fun SignUpPasswordFieldIcon(visible: MutableState<Boolean>) {
    // The icon shows what a tap would do: when visible is true it shows VisibilityOff with the
    // hide description, otherwise Visibility with the show description.
    Icon(
        imageVector = if (visible.value) {
            Icons.Filled.VisibilityOff
        } else {
            Icons.Filled.Visibility
        },
        contentDescription = stringResource(
            if (visible.value) {
                R.string.hide_password_desc
            } else {
                R.string.show_password_desc
            },
        ),
    )
}
