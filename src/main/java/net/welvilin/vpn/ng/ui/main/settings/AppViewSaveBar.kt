package net.welvilin.vpn.ng.ui.main.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import net.welvilin.vpn.ng.R

/**
 * Save bar of the RTT settings screen: a save hint above a full-width button that submits the
 * current draft.
 */
@Composable
internal fun AppViewSaveBar(
    accentColor: Color,
    isDarkTheme: Boolean,
    onSaveClick: () -> Unit,
    hasUnsavedChanges: Boolean,
) {
    Box(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Width stops at 600dp on wide screens and fills narrower ones; the surrounding Box
        // centers it.
        Column(
            Modifier
                .widthIn(max = 600.dp)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.rtt_save_hint),
                color = androidx.compose.material3.MaterialTheme
                    .colorScheme.onSurfaceVariant,
                style = androidx.compose.material3.MaterialTheme
                    .typography.bodySmall,
            )
            // The caller's onSaveClick reads the draft when tapped, so the latest edits are
            // saved. The button is enabled only while there are unsaved changes, and the
            // content color follows the theme.
            Button(
                onClick = onSaveClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp)
                    .testTag("rtt-save"),
                enabled = hasUnsavedChanges,
                colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                    containerColor = accentColor,
                    contentColor = if (isDarkTheme) Color(0xFF052844) else Color(0xFFFFFFFF),
                ),
            ) {
                Text(stringResource(R.string.save))
            }
        }
    }
}
