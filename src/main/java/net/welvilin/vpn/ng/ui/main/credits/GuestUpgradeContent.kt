/*
 * A composable RowScope lambda rendering only the localized guest-upgrade string, usable wherever
 * a slot takes row content.
 */
package net.welvilin.vpn.ng.ui.main.credits

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.welvilin.vpn.ng.R

val guestUpgradeContent: @Composable RowScope.() -> Unit =
    {
        Text(
            text = stringResource(R.string.guest_upgrade),
        )
    }
