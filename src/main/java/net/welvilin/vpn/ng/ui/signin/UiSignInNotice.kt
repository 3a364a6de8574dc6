/*
 * Shows a sign-in notice as padded text in the secondary-container content colour.
 */
package net.welvilin.vpn.ng.ui.signin

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun SignInNotice(notice: String) {
    Text(
        text = notice,
        modifier = Modifier.padding(12.dp),
        color = MaterialTheme.colorScheme.onSecondaryContainer
    )
}
