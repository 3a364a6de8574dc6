/*
 * Draws the trailing eye icon for a password field from a shared visibility flag. The icon and its
 * accessibility description name the opposite of the current state, so while the password is
 * visible the icon is VisibilityOff with the hide text.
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

private class SignUpPasswordFieldTrailingIcon(
    private val visible: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The value is read once, so the icon and the description come from the same state in one
        // composition.
        val isVisible = visible.value
        Icon(
            imageVector = if (isVisible) Icons.Default.VisibilityOff else Icons.Default.Visibility,
            contentDescription = stringResource(
                if (isVisible) {
                    R.string.hide_password_desc
                } else {
                    R.string.show_password_desc
                },
            ),
        )
    }
}
