/*
 * Shows the notification_permission_title string resource as a plain Text, with default styling
 * and no Modifier.
 */
package net.welvilin.vpn.ng

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

@Composable
private fun NotificationPermissionTitle() {
    Text(stringResource(R.string.notification_permission_title))
}
