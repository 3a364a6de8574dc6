/*
 * Supplies the row content for a sign-up button label from a shared MutableState, so the label
 * recomposes when loading starts or ends. While loading, a small spinner comes before the text,
 * and the text changes to the in-progress string.
 */
package net.welvilin.vpn.ng.ui.signup

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import net.welvilin.vpn.ng.R

private class SignUpButtonLabel(
    private val isLoading: MutableState<Boolean>,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Reading isLoading.value here subscribes this composable to the state, so a change made
        // elsewhere redraws the label.
        if (isLoading.value) {
            // LocalContentColor makes the spinner match the color of the surrounding button text.
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = LocalContentColor.current,
                strokeWidth = 2.dp,
            )
            // The spacer is added only in the loading case, so the idle label has no leading gap.
            Spacer(Modifier.width(10.dp))
        }
        Text(
            text = stringResource(
                if (isLoading.value) R.string.signup_in_progress else R.string.sign_up,
            ),
            style = MaterialTheme.typography.titleMedium,
        )
    }
}
