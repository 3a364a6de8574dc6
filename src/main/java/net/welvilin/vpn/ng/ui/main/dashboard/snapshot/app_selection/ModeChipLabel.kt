/*
 * Labels the non-full-VPN mode chip, using the exclude-selected string when reverse is true and
 * the selected-apps string otherwise.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.app_selection

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

@Composable
internal fun ModeChipLabel(reverse: Boolean) {
  Text(text = stringResource(if (reverse) 
      net.welvilin.vpn.ng.R.string.apps_exclude_selected else net
      .welvilin.vpn.ng.R.string.connection_selected_apps))
}
