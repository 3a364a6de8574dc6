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
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.serializable.SerializableRttSettings

/**
 * Content of the RTT settings box: a save hint above a full-width button that submits the current
 * draft.
 */
private class UiMainRttSettingsContentBoxLambda(
    private val accent: Color,
    private val dark: Boolean,
    private val onSave: (SerializableRttSettings) -> Unit,
    private val draft: MutableState<SerializableRttSettings>,
    private val changed: Boolean,
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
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
                // onClick reads draft.value when tapped, so the latest edits are saved. The button
                // is enabled only while changed is true, and the content color follows dark.
                Button(
                    onClick = { onSave(draft.value) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 52.dp)
                        .testTag("rtt-save"),
                    enabled = changed,
                    colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                        containerColor = accent,
                        contentColor = if (dark) Color(0xFF052844) else Color(0xFFFFFFFF),
                    ),
                    content = UiMainSettingsRttScreenComposableSingletons.lambda2,
                )
            }
        }
    }
}
