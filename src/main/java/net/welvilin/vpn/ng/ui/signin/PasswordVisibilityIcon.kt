/*
 * Draws the password-field eye icon, choosing both the image and its accessibility description
 * from one shared visibility state.
 */
package net.welvilin.vpn.ng.ui.signin

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import net.welvilin.vpn.ng.R

@Composable
internal fun PasswordVisibilityIcon(passwordVisible: MutableState<Boolean>) {
    Icon(
        imageVector = if (passwordVisible.value) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
        contentDescription = stringResource(
            if (passwordVisible.value) R.string.hide_password_desc
            else R.string.show_password_desc
        )
    )
}
