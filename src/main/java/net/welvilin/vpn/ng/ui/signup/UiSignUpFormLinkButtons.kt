/*
 * Supplies the content of a FlowRow that holds two text links, terms of service and privacy
 * policy, and calls the given callbacks when they are tapped. Both links share the accent color
 * and padding. Both are disabled while the shared isLoading state is true, so neither can be
 * opened during loading.
 */
package net.welvilin.vpn.ng.ui.signup

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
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

private class UiSignUpFormLinkButtons(
    private val accent: Color,
    private val onTerms: () -> Unit,
    private val linkPadding: PaddingValues,
    private val onPrivacy: () -> Unit,
    private val isLoading: MutableState<Boolean>,
) : @Composable FlowRowScope.() -> Unit {
    @Composable
    override fun invoke(scope: FlowRowScope) {
        // heightIn keeps each link at least 48dp tall even when linkPadding is small, and still
        // lets it grow taller.
        TextButton(
            onClick = onTerms,
            modifier = Modifier.heightIn(min = 48.dp),
            enabled = !isLoading.value,
            colors = ButtonDefaults.textButtonColors(
                contentColor = accent,
            ),
            contentPadding = linkPadding,
        ) {
            Text(text = stringResource(R.string.sign_up_terms_of_service))
        }
        TextButton(
            onClick = onPrivacy,
            modifier = Modifier.heightIn(min = 48.dp),
            enabled = !isLoading.value,
            colors = ButtonDefaults.textButtonColors(
                contentColor = accent,
            ),
            contentPadding = linkPadding,
        ) {
            Text(text = stringResource(R.string.sign_up_privacy_policy))
        }
    }
}
