/*
 * Renders an editable screen for the RTT settings held by the view model. UiMainSettingsRttScreen
 * reads the current settings flow and forwards save, back, sync and reset actions.
 * UiMainRttSettingsContent keeps a local draft that the user changes through protocol tiles and
 * per-field number dialogs. Nothing reaches the view model until the save bar hands the draft to
 * onSave. A saved baseline lets the draft follow newer saved values only while the user has no
 * pending edits, and leaving with pending edits goes through a discard confirmation. Draft, dialog
 * flags and typed text survive configuration changes through rememberSaveable.
 */
package net.welvilin.vpn.ng.ui.main.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.serializable.SerializableRttSettings
import net.welvilin.vpn.ng.ui.main.UiMainBackHandler
import net.welvilin.vpn.ng.ui_model.UiModelAppView

// Stores the settings as JSON so they survive configuration changes.
private val RttSettingsSaver = Saver<SerializableRttSettings, String>(
    save = { Json.encodeToString(it) },
    restore = { Json.decodeFromString<SerializableRttSettings>(it) },
)

/**
 * Connects the view model to the content. Saving stores the draft and pops the screen. Sync and
 * reset start view model work and confirm it with a snackbar launched in the composition's
 * coroutine scope, which is cancelled if the screen leaves composition.
 */
@Composable
internal fun UiMainSettingsRttScreen(
    viewModel: UiModelAppView,
    navController: NavHostController,
    snackbarHostState: SnackbarHostState,
    modifier: Modifier = Modifier,
) {
    val settings by viewModel.rttSettings.collectAsState()
    val coroutineScope = rememberCoroutineScope()
    // The snackbar texts are resolved here during composition because stringResource is composable
    // and cannot be called from inside the launched coroutines.
    val syncRequested = stringResource(R.string.rtt_sync_requested)
    val resetRequested = stringResource(R.string.rtt_reset_requested)

    UiMainRttSettingsContent(
        savedSettings = settings,
        onSave = { updated ->
            viewModel.saveRttSettings(updated)
            navController.navigateUp()
        },
        onBack = { navController.navigateUp() },
        onSync = {
            viewModel.forceRttSync()
            coroutineScope.launch {
                snackbarHostState.showSnackbar(syncRequested)
            }
        },
        onResetData = {
            viewModel.resetRtt()
            coroutineScope.launch {
                snackbarHostState.showSnackbar(resetRequested)
            }
        },
        modifier = modifier,
    )
}

/**
 * Keeps all editing state locally and takes plain values and callbacks rather than the view model;
 * it reports only finished actions through the callbacks, and the test tags mark its controls.
 */
@Composable
internal fun UiMainRttSettingsContent(
    savedSettings: SerializableRttSettings,
    onSave: (SerializableRttSettings) -> Unit,
    onBack: () -> Unit,
    onSync: () -> Unit,
    onResetData: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // baseline is the last saved value this composable has seen and draft is the user's working
    // copy; both start from savedSettings and are saved as JSON through RttSettingsSaver.
    var baseline by rememberSaveable(stateSaver = RttSettingsSaver) { mutableStateOf(savedSettings) }
    var draft by rememberSaveable(stateSaver = RttSettingsSaver) { mutableStateOf(savedSettings) }
    // The field being edited is kept by its enum name, a String, so it can be saved; null means no
    // edit dialog is open.
    var editingFieldName by rememberSaveable { mutableStateOf<String?>(null) }
    // Keeps the typed text and its selection across recreation while the edit dialog is open.
    var numberInput by rememberSaveable(stateSaver = TextFieldValue.Saver) {
        mutableStateOf(TextFieldValue())
    }
    var confirmDiscard by rememberSaveable { mutableStateOf(false) }
    var confirmDefaults by rememberSaveable { mutableStateOf(false) }
    var confirmResetData by rememberSaveable { mutableStateOf(false) }
    // Compared with savedSettings rather than baseline, so editing a value and then setting it
    // back to the saved one clears the unsaved state.
    val hasChanges = draft != savedSettings
    // A surface luminance under 0.5 is treated as a dark theme and picks the matching accent
    // resource; the same flag is passed to the save bar.
    val isDark = MaterialTheme.colorScheme.surface.luminance() < 0.5f
    val accentRes = if (isDark) R.color.welvilin_light else R.color.welvilin_dark
    val accent = colorResource(accentRes)

    // Follow new saved settings unless the user has unsaved edits.
    LaunchedEffect(savedSettings) {
        // Runs on each new savedSettings. Example: with baseline and draft both at protocol 0, a
        // saved update to protocol 1 moves the draft to 1; if the user had already picked protocol
        // 2, draft differs from baseline and keeps 2. Either way baseline advances, so the next
        // comparison uses the newest saved value.
        if (draft == baseline) {
            draft = savedSettings
        }
        baseline = savedSettings
    }

    // System back leaves directly only when nothing is pending; otherwise it opens the discard
    // dialog, whose Leave button calls onBack.
    UiMainBackHandler {
        if (hasChanges) {
            confirmDiscard = true
        } else {
            onBack()
        }
    }

    // The scrolling area takes all the height left over through weight(1f), which keeps the save
    // bar pinned below it instead of scrolling away.
    Column(modifier = modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(top = 16.dp, bottom = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Caps the content at 600dp, and the parent's horizontal centering keeps it in the
            // middle on wide screens.
            Column(
                modifier = Modifier
                    .widthIn(max = 600.dp)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(24.dp),
            ) {
                SettingsSection(stringResource(R.string.rtt_measurement_method)) {
                    Column(
                        modifier = Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .selectableGroup(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // The list position is the stored protocol value: TCP is 0, UDP is 1
                            // and ICMP is 2, so reordering this list changes what a saved value
                            // means.
                            listOf("TCP", "UDP", "ICMP").forEachIndexed { index, label ->
                                val selected = draft.rttProtocol == index
                                // Each tile is a radio-style selectable inside the
                                // selectableGroup. Tapping it only changes the draft, and the
                                // selected tile gets the tinted fill, the thicker accent border
                                // and accent text.
                                Surface(
                                    modifier = Modifier
                                        .weight(1f)
                                        .testTag("rtt-protocol-$index")
                                        .selectable(
                                            selected = selected,
                                            onClick = { draft = draft.copy(rttProtocol = index) },
                                            role = Role.RadioButton,
                                        ),
                                    shape = MaterialTheme.shapes.medium,
                                    color = if (selected) accent.copy(alpha = 0.1f) else Color.Transparent,
                                    border = BorderStroke(
                                        if (selected) 2.dp else 1.dp,
                                        if (selected) accent else MaterialTheme.colorScheme.outlineVariant,
                                    ),
                                ) {
                                    Text(
                                        text = label,
                                        modifier = Modifier.padding(vertical = 12.dp),
                                        textAlign = TextAlign.Center,
                                        fontWeight = FontWeight.SemiBold,
                                        color = if (selected) accent else MaterialTheme.colorScheme.onSurface,
                                    )
                                }
                            }
                        }
                        Text(
                            text = stringResource(R.string.rtt_method_hint),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }

                // Splits the enum into two sections by declaration order. The first three RttField
                // entries go under counts and all remaining ones go under timing, so adding or
                // moving an entry changes which section shows it.
                listOf(
                    R.string.rtt_measurement_counts to RttField.entries.take(3),
                    R.string.rtt_measurement_timing to RttField.entries.drop(3),
                ).forEach { (title, fields) ->
                    SettingsSection(stringResource(title)) {
                        // Tapping a row opens the edit dialog for that field and seeds the input
                        // with its current draft value, with the cursor placed at the start of the
                        // text.
                        fields.forEachIndexed { index, field ->
                            RttValueRow(
                                field = field,
                                value = field.value(draft),
                                accent = accent,
                                onClick = {
                                    editingFieldName = field.name
                                    numberInput = TextFieldValue(
                                        text = field.value(draft).toString(),
                                        selection = TextRange.Zero,
                                    )
                                },
                            )
                            // Dividers go only between rows: with three fields, rows 0 and 1 each
                            // get one and the last row gets none.
                            if (index < fields.lastIndex) {
                                HorizontalDivider(
                                    modifier = Modifier.padding(start = 16.dp),
                                    color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
                                )
                            }
                        }
                    }
                }

                // Only opens a confirmation; the defaults replace the draft after confirming and
                // are stored only when the user saves.
                TextButton(
                    onClick = { confirmDefaults = true },
                    modifier = Modifier.testTag("rtt-defaults"),
                    colors = ButtonDefaults.textButtonColors(contentColor = accent),
                ) {
                    Text(text = stringResource(R.string.reset_to_defaults))
                }

                SettingsSection(stringResource(R.string.rtt_measurement_data)) {
                    // Sync runs at once with no confirmation, unlike the data reset below, which
                    // first asks through confirmResetData.
                    SettingsNavigationRow(
                        icon = Icons.Outlined.Sync,
                        title = stringResource(R.string.rtt_sync),
                        description = stringResource(R.string.rtt_sync_hint),
                        accent = accent,
                        onClick = onSync,
                    )
                    HorizontalDivider(
                        modifier = Modifier.padding(start = 56.dp),
                        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
                    )
                    SettingsNavigationRow(
                        icon = Icons.Outlined.DeleteOutline,
                        title = stringResource(R.string.rtt_reset),
                        description = stringResource(R.string.rtt_reset_hint),
                        accent = MaterialTheme.colorScheme.error,
                        onClick = { confirmResetData = true },
                    )
                }
            }
        }

        // The shadow separates the fixed save bar from the scrolling content above it.
        Surface(shadowElevation = 4.dp) {
            // Hands the current draft to onSave; hasUnsavedChanges tells the bar whether the draft
            // differs from the saved settings.
            AppViewSaveBar(
                accentColor = accent,
                isDarkTheme = isDark,
                onSaveClick = { onSave(draft) },
                hasUnsavedChanges = hasChanges,
            )
        }
    }

    // Looks the edited field up by its saved name; when editingFieldName is null or matches no
    // entry, no dialog is composed.
    RttField.entries.firstOrNull { it.name == editingFieldName }?.let { field ->
        val value = numberInput.text.toIntOrNull()
        val valid = value != null && value in 1..field.maximum
        // Shared by the keyboard Done action and the Done button. On invalid input it does
        // nothing, so the dialog stays open. On success it writes the value into the draft through
        // field.update and closes the dialog; value is non-null whenever valid is true.
        fun apply() {
            if (valid) {
                draft = field.update(draft, value!!)
                editingFieldName = null
            }
        }

        // Dismissing by tapping outside or by Cancel only clears editingFieldName, so the typed
        // text is dropped and the draft stays as it was.
        AlertDialog(
            onDismissRequest = { editingFieldName = null },
            title = { Text(stringResource(field.title)) },
            text = {
                val focusRequester = remember { FocusRequester() }
                LaunchedEffect(Unit) {
                    // Focuses the text field once when the dialog content first appears, so typing
                    // can start without a tap.
                    focusRequester.requestFocus()
                }
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    Text(
                        text = stringResource(field.description),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Marked as an error, with the Done button disabled, while the text is not a
                    // valid value; the supporting text always shows the allowed range from 1 to
                    // the field's maximum.
                    OutlinedTextField(
                        value = numberInput,
                        onValueChange = { numberInput = it },
                        modifier = Modifier.fillMaxWidth().focusRequester(focusRequester)
                            .testTag("rtt-value-input"),
                        label = { Text(stringResource(R.string.value)) },
                        isError = !valid,
                        suffix = { if (field.unit != 0) Text(stringResource(field.unit)) },
                        supportingText = {
                            Text(
                                stringResource(
                                    R.string.rtt_value_range,
                                    1,
                                    field.maximum,
                                ),
                            )
                        },
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Number,
                            imeAction = ImeAction.Done,
                        ),
                        keyboardActions = KeyboardActions(onDone = { apply() }),
                        singleLine = true,
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = ::apply,
                    modifier = Modifier.testTag("rtt-value-done"),
                    enabled = valid,
                ) {
                    Text(stringResource(R.string.done))
                }
            },
            dismissButton = {
                TextButton(onClick = { editingFieldName = null }) {
                    Text(stringResource(R.string.cancel))
                }
            },
        )
    }

    // Leave calls onBack directly and leaves the unsaved draft behind; Stay or dismissing only
    // closes the dialog.
    if (confirmDiscard) {
        AlertDialog(
            onDismissRequest = { confirmDiscard = false },
            title = { Text(stringResource(R.string.unsaved_changes)) },
            text = { Text(stringResource(R.string.unsaved_changes_message)) },
            confirmButton = { TextButton(onClick = onBack) { Text(stringResource(R.string.leave)) } },
            dismissButton = {
                TextButton(onClick = { confirmDiscard = false }) {
                    Text(stringResource(R.string.stay))
                }
            },
        )
    }
    // Confirming replaces the whole draft with a default-constructed SerializableRttSettings,
    // which counts as an unsaved change whenever it differs from the saved settings.
    if (confirmDefaults) {
        AlertDialog(
            onDismissRequest = { confirmDefaults = false },
            title = { Text(stringResource(R.string.dialog_title_reset_defaults)) },
            text = { Text(stringResource(R.string.dialog_message_reset_defaults)) },
            confirmButton = {
                TextButton(onClick = { draft = SerializableRttSettings(); confirmDefaults = false }) {
                    Text(stringResource(R.string.reset))
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmDefaults = false }) {
                    Text(stringResource(R.string.cancel))
                }
            },
        )
    }
    // The measurement data reset reaches onResetData only after confirming. The dialog flag is
    // cleared first, and the settings draft is not touched.
    if (confirmResetData) {
        AlertDialog(
            onDismissRequest = { confirmResetData = false },
            title = { Text(stringResource(R.string.rtt_reset_title)) },
            text = { Text(stringResource(R.string.rtt_reset_message)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmResetData = false
                        onResetData()
                    },
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                ) {
                    Text(stringResource(R.string.rtt_reset_confirm))
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmResetData = false }) {
                    Text(stringResource(R.string.cancel))
                }
            },
        )
    }
}

/**
 * Draws one tappable settings row with the field's title and its value, formatted together with
 * the field's unit string.
 */
@Composable
private fun RttValueRow(
    field: RttField,
    value: Long,
    accent: Color,
    onClick: () -> Unit,
) {
    Surface(
        onClick = onClick,
        modifier = Modifier.testTag("rtt-field-${field.name}"),
        color = Color.Transparent,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 64.dp)
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // FlowRow lets the value move below the title when both do not fit on one line. Within
            // a line the weights share the width two to one, and fill = false lets the title stay
            // narrower than its share.
            FlowRow(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    text = stringResource(field.title),
                    modifier = Modifier.weight(2f, fill = false).padding(end = 12.dp),
                    style = MaterialTheme.typography.bodyLarge,
                )
                Text(
                    text = stringResource(R.string.rtt_setting_value, value, stringResource(field.unit)),
                    modifier = Modifier.weight(1f),
                    color = accent,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.End,
                )
            }
            // The chevron is decorative, so it has no content description.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
