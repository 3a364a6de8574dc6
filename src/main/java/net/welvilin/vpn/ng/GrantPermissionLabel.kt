/*
 * Shows the grant_permission string as Text; the RowScope receiver means it can only be called
 * within a row scope.
 */
package net.welvilin.vpn.ng

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

@Composable
private fun RowScope.GrantPermissionLabel() {
    Text(stringResource(R.string.grant_permission))
}
