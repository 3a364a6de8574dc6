/*
 * Shows a list of backups from the view model, lets the user pick one, confirm it in a dialog and
 * restore it, then offers a way back to the dashboard. The public screen reads the view model's
 * backup list, loading flag and fetch error as Compose state and hands them, with navigation and
 * view-model calls wrapped as lambdas, to a content composable. That content keeps its own dialog,
 * selection and restore state and picks one panel to show. Confirming the dialog starts the
 * suspend restore in a coroutine, whose result switches the screen to a success panel or an error
 * line. Each backup row is drawn by a card that formats the backup's epoch-seconds timestamp.
 */
package net.welvilin.vpn.ng.ui.main.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.serializable.SerializableBackupItem
import net.welvilin.vpn.ng.ui.main.UiMainBackHandler
import net.welvilin.vpn.ng.ui_model.UiModelAppView

@Composable
fun UiMainSettingsRestoreBackupScreen(
    viewModel: UiModelAppView,
    navController: NavHostController,
    snackbarHostState: SnackbarHostState,
    modifier: Modifier = Modifier
) {
    // collectAsState recomposes this screen whenever one of these view-model flows emits, so the
    // content below always gets current values.
    val backupList by viewModel.backupList.collectAsState()
    val isLoadingBackups by viewModel.isLoadingBackups.collectAsState()
    val backupError by viewModel.backupError.collectAsState()
    // The context is captured here because the restore call needs it, and the restore lambda runs
    // later from a coroutine outside composition.
    val context = LocalContext.current

    // Call the content composable with all necessary parameters
    UiRestoreBackupContent(
        backups = backupList,
        loading = isLoadingBackups,
        error = backupError,
        onFetch = { viewModel.fetchBackups() },
        onRestore = { backup ->
            viewModel.restoreBackup(backup, context)
        },
        onBack = { navController.navigateUp() },
        onHome = {
            // Return to the dashboard by popping the back stack up to it
            navController.popBackStack("Dashboard", inclusive = false)
        },
        modifier = modifier
    )
}

/**
 * Holds no backup data of its own; it only chooses among the states passed in and its own local
 * flags, so it can be shown with plain values and lambdas.
 */
@Composable
fun UiRestoreBackupContent(
    backups: List<SerializableBackupItem>,
    loading: Boolean,
    error: String?,
    onFetch: () -> Unit,
    onRestore: suspend (SerializableBackupItem) -> Pair<Boolean, String>,
    onBack: () -> Unit,
    onHome: () -> Unit,
    modifier: Modifier = Modifier
) {
    // This scope is tied to the composition, so leaving the screen cancels a running restore
    // coroutine.
    val scope = rememberCoroutineScope()
    var showDialog by remember { mutableStateOf(false) }
    var selectedBackup by remember { mutableStateOf<SerializableBackupItem?>(null) }
    var restoring by remember { mutableStateOf(false) }
    var restoreError by remember { mutableStateOf<String?>(null) }
    // Unlike the flags above, restored is saveable, so the success panel survives recreation and
    // the fetch below is not repeated after a finished restore.
    var restored by rememberSaveable { mutableStateOf(false) }

    // Handle back button presses
    UiMainBackHandler {
        // Back presses are ignored while a restore runs, so the user cannot leave mid-restore with
        // the back button.
        if (!restoring) {
            onBack()
        }
    }

    // Keyed on Unit, this runs once each time the content enters composition, which triggers the
    // initial fetch.
    LaunchedEffect(Unit) {
        if (!restored) {
            onFetch()
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp)
    ) {
        // Header
        Text(
            text = stringResource(R.string.setting_restore_backup),
            modifier = Modifier.padding(top = 16.dp, bottom = 16.dp),
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold
        )

        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // Branches are checked in order, so the first true one wins: restored, then restoring,
            // then fetch error, then loading, then empty list, then the list. For example, with
            // error non-null and loading true the error panel shows, not the spinner.
            when {
                restored -> {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        Text(
                            text = stringResource(R.string.backup_restored_successfully),
                            style = MaterialTheme.typography.titleLarge
                        )
                        //Button to home!
                        Button(
                            onClick = onHome
                        ) {
                            Text(text = stringResource(R.string.rtnh_home))
                        }
                    }
                }

                restoring -> {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        CircularProgressIndicator()
                        Text(
                            text = stringResource(R.string.workflow_restoring),
                            modifier = Modifier.padding(16.dp)
                        )
                    }
                }

                // This error is the fetch error from the view model; Retry simply calls the fetch
                // again.
                error != null -> {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(text = error)
                        TextButton(onClick = onFetch) {
                            Text(text = stringResource(R.string.rtnh_retry))
                        }
                    }
                }

                loading -> {
                    CircularProgressIndicator()
                }


                backups.isEmpty() -> {
                    Text(text = stringResource(R.string.no_backups_available))
                }

                else -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        item {
                            // A local copy is needed because a delegated var cannot be smart-cast
                            // to non-null.
                            val currentRestoreError = restoreError
                            if (currentRestoreError != null) {
                                Text(
                                    text = currentRestoreError,
                                    color = MaterialTheme.colorScheme.error,
                                    modifier = Modifier.padding(8.dp)
                                )
                            }
                            Text(
                                text = stringResource(R.string.select_backup_to_restore),
                                style = MaterialTheme.typography.titleMedium,
                                modifier = Modifier.padding(bottom = 8.dp)
                            )
                        }

                        // Tapping a card only records the selection and opens the dialog; nothing
                        // is restored until OK is pressed.
                        items(backups) { backup ->
                            BackupItemView(
                                backupItem = backup,
                                onItemSelected = {
                                    selectedBackup = it
                                    showDialog = true
                                }
                            )
                        }
                    }
                }
            }
        }
    }

    // selectedBackup is not cleared on dismiss, so the dialog is guarded by showDialog as well.
    if (showDialog && selectedBackup != null) {
        AlertDialog(
            onDismissRequest = { showDialog = false },
            title = {
                Text(stringResource(R.string.setting_restore_backup))
            },
            text = {
                Text(stringResource(R.string.select_backup_to_restore))
            },
            dismissButton = {
                TextButton(onClick = { showDialog = false }) {
                    Text(stringResource(R.string.rtnh_cancel))
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val backup = selectedBackup
                        if (backup != null && !restoring) {
                            // These flags are set before launching so the next recomposition
                            // already shows the progress branch, which outranks the list.
                            restoring = true
                            restoreError = null
                            showDialog = false

                            scope.launch {
                                try {
                                    // The returned message shadows the error parameter inside this
                                    // block; it is used only when success is false.
                                    val (success, error) = onRestore(backup)
                                    if (success) {
                                        restored = true
                                    } else {
                                        // On failure the list branch shows again, with this
                                        // message above the prompt.
                                        restoreError = error
                                    }
                                } finally {
                                    // Runs on success, failure, exception or cancellation, so the
                                    // progress panel never sticks; an exception still propagates
                                    // out of the coroutine.
                                    restoring = false
                                }
                            }
                        }
                    }
                ) {
                    Text(stringResource(R.string.rtnh_ok))
                }
            }
        )
    }
}

@Composable
private fun BackupItemView(
    backupItem: SerializableBackupItem,
    onItemSelected: (SerializableBackupItem) -> Unit
) {
    // Remembered so the formatter is not rebuilt on each recomposition of the card; it uses the
    // default locale and the device's time zone.
    val dateFormatter = remember {
        SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss",
            Locale.getDefault()
        )
    }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onItemSelected(backupItem) }
    ) {
        Column(
            modifier = Modifier.padding(16.dp)
        ) {
            // createdAtEpoch is treated as seconds and multiplied by 1000 for Date, which takes
            // milliseconds: 60 becomes 60000 ms, one minute after the epoch. A null description
            // falls back to a default name built from that formatted time.
            Text(
                text = backupItem.description
                    ?: stringResource(
                        R.string.backup_item_default_name,
                        dateFormatter.format(Date(backupItem.createdAtEpoch * 1000))
                    ),
                style = MaterialTheme.typography.titleSmall
            )
            // The same formatted time is shown on a second line, so a fallback title repeats it.
            Text(
                text = stringResource(
                    R.string.backup_item_date,
                    dateFormatter.format(Date(backupItem.createdAtEpoch * 1000))
                ),
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
