/*
 * Shows the workflow_notification_later string as Text; the RowScope receiver means it can only be
 * called within a row scope.
 */
package net.welvilin.vpn.ng

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

@Composable
private fun RowScope.WorkflowNotificationLaterLabel() {
    Text(stringResource(R.string.workflow_notification_later))
}
