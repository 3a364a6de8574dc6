/*
 * Emits the sign-up, find-username and forgot-password links as three text buttons inside a
 * caller's FlowRow, so they wrap onto new lines when the width runs out. All three share the
 * accent color and are disabled together while isLoading is true, so none can be tapped during a
 * pending request.
 */
package net.welvilin.vpn.ng.ui.signin

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import net.welvilin.vpn.ng.R

private class SignInFooterButtons(
    private val accent: Color,
    private val onSignUp: () -> Unit,
    private val onFindUsername: () -> Unit,
    private val onForgotPassword: () -> Unit,
    private val isLoading: MutableState<Boolean>,
) {
    @Composable
    operator fun FlowRowScope.invoke() {
        // Reading isLoading.value here makes every button recompose when loading flips. The 48 dp
        // minimum height keeps each button at the Material touch-target size even where a text
        // button would render shorter.
        TextButton(
            onClick = onSignUp,
            enabled = !isLoading.value,
            colors = ButtonDefaults.textButtonColors(contentColor = accent),
            modifier = Modifier.heightIn(min = 48.dp),
        ) {
            Text(stringResource(R.string.sign_up))
        }
        TextButton(
            onClick = onFindUsername,
            enabled = !isLoading.value,
            colors = ButtonDefaults.textButtonColors(contentColor = accent),
            modifier = Modifier.heightIn(min = 48.dp),
        ) {
            Text(stringResource(R.string.find_username))
        }
        TextButton(
            onClick = onForgotPassword,
            enabled = !isLoading.value,
            colors = ButtonDefaults.textButtonColors(contentColor = accent),
            modifier = Modifier.heightIn(min = 48.dp),
        ) {
            Text(stringResource(R.string.forgot_password))
        }
    }
}
