/*
 * Shows a back arrow whose content description comes from the back string resource, so screen
 * readers can announce it.
 */
package net.welvilin.vpn.ng.ui.signup

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.welvilin.vpn.ng.R

@Composable
fun SignUpBackIcon() {
    // The auto-mirrored arrow flips in right-to-left layouts, so it still points the way back.
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(id = R.string.back)
    )
}
