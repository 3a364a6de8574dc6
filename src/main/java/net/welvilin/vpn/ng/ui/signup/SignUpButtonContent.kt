/*
 * Fills a sign-up button's row with either a spinner plus progress text or the plain label. The
 * choice follows only the shared loading flag, which this code reads but never resets.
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

@Composable
internal fun RowScope.SignUpButtonContent(isLoading: MutableState<Boolean>) {
    if (isLoading.value) {
        // Using LocalContentColor makes the spinner take whatever color the enclosing button gives
        // its text.
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = LocalContentColor.current,
            strokeWidth = 2.dp,
        )
        // The 10dp gap exists only alongside the spinner, so the idle label carries no extra
        // leading space.
        Spacer(Modifier.width(10.dp))
    }
    Text(
        text = stringResource(
            if (isLoading.value) {
                R.string.signup_in_progress
            } else {
                R.string.sign_up
            },
        ),
        style = MaterialTheme.typography.titleMedium,
    )
}
