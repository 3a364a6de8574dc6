/*
 * Lays out two accent-colored text links inside a flow row, each calling its own callback. Their
 * labels come from prebuilt composable lambdas on UiSignUpScreenComposables instead of inline
 * content.
 */
package net.welvilin.vpn.ng.ui.signup

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun FlowRowScope.SignUpLinkButtons(
    accent: Color,
    onTerms: () -> Unit,
    linkPadding: PaddingValues,
    onPrivacy: () -> Unit,
    isLoading: MutableState<Boolean>,
) {
    // Both links are disabled while isLoading is true, so neither callback can fire while a
    // sign-up is running. The 48dp minimum height keeps a usable tap target even with small
    // linkPadding.
    TextButton(
        onClick = onTerms,
        modifier = Modifier.heightIn(min = 48.dp),
        enabled = !isLoading.value,
        colors = ButtonDefaults.textButtonColors(contentColor = accent),
        contentPadding = linkPadding,
        content = UiSignUpScreenComposables.lambda4,
    )
    TextButton(
        onClick = onPrivacy,
        modifier = Modifier.heightIn(min = 48.dp),
        enabled = !isLoading.value,
        colors = ButtonDefaults.textButtonColors(contentColor = accent),
        contentPadding = linkPadding,
        content = UiSignUpScreenComposables.lambda5,
    )
}
