package net.welvilin.vpn.ng.ui.main.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.welvilin.vpn.ng.R

// Content of the cancel TextButton.
val UiMainSettingsRttScreenCancelText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cancel))
}
