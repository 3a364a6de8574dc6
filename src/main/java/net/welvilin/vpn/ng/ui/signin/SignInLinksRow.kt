/*
 * Adds three accent-coloured text links to a flow row: sign up, find username and forgot password.
 * Each link forwards its click to its own callback. All three are disabled while isLoading is true
 * and are at least 48 dp tall, and the flow row can wrap them onto new lines when width runs out.
 */
package net.welvilin.vpn.ng.ui.signin

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The opt-in is needed because FlowRowScope is marked experimental in Compose's foundation layout
 * API.
 */
@OptIn(ExperimentalLayoutApi::class)
internal class SignInLinksRow(
    private val accent: Color,
    private val onSignUp: () -> Unit,
    private val onFindUsername: () -> Unit,
    private val onForgotPassword: () -> Unit,
    private val isLoading: MutableState<Boolean>,
) {
    @Composable
    fun FlowRowScope.invoke() {
        // Reading isLoading.value during composition subscribes this scope, so the links become
        // enabled again when the flag turns false.
        val enabledLocal = !isLoading.value
        val textButtonModifier = Modifier.heightIn(min = 48.dp)
        val colorsLocal = ButtonDefaults.textButtonColors(contentColor = accent)
        TextButton(
            onClick = onSignUp,
            modifier = textButtonModifier,
            enabled = enabledLocal,
            colors = colorsLocal,
        ) {
            Text("Sign Up")
        }

        val enabledLocal1 = !isLoading.value
        val textButtonModifier1 = Modifier.heightIn(min = 48.dp)
        val colorsLocal1 = ButtonDefaults.textButtonColors(contentColor = accent)
        TextButton(
            onClick = onFindUsername,
            modifier = textButtonModifier1,
            enabled = enabledLocal1,
            colors = colorsLocal1,
        ) {
            Text("Find username")
        }

        // This link uses the same enabled state, height and colours as the two above, and only its
        // callback and label differ.
        val enabledLocal2 = !isLoading.value
        val textButtonModifier2 = Modifier.heightIn(min = 48.dp)
        val colorsLocal2 = ButtonDefaults.textButtonColors(contentColor = accent)
        TextButton(
            onClick = onForgotPassword,
            modifier = textButtonModifier2,
            enabled = enabledLocal2,
            colors = colorsLocal2,
        ) {
            Text("Forgot Password")
        }

    }
}
