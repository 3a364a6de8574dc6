/*
 * Shows the Data Saver warning on the dashboard and defines DashboardWarningCard, the card layout
 * it shares with the battery optimization warning. The Data Saver composable reads the view
 * model's uiState and draws nothing unless both of its flags call for the card. It then hands
 * DashboardWarningCard string resources, two click handlers and prebuilt button labels.
 * DashboardWarningCard only lays these out as a title, a description and a right-aligned row of
 * two buttons.
 */
package net.welvilin.vpn.ng.ui.main.dashboard

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.ui_model.UiModelAppView

/**
 * Shown while Data Saver restricts this app in the background, until the user turns it off or
 * dismisses the card for good.
 */
@Composable
fun UiMainDashboardCardDataSavingWarning(
    viewModel: UiModelAppView,
    modifier: Modifier = Modifier,
) {
    // collectAsState recomposes this card whenever uiState changes, so the card goes away as soon
    // as either flag turns false.
    val uiState by viewModel.uiState.collectAsState()
    // Both conditions must hold. When Data Saver is off or the card has been dismissed, the
    // composable returns before emitting anything.
    if (!uiState.isDataSavingEnabled || !uiState.showDataSavingInfoCard) return
    // The context is needed both to start the settings activity and to build the package URI for
    // this app.
    val context = LocalContext.current

    // Dismiss goes straight to the view model. The settings intent carries a "package:" URI with
    // this app's package name, so it opens the unrestricted-data page for this app rather than a
    // general list.
    DashboardWarningCard(
        title = R.string.data_saver_enabled_title,
        description = R.string.data_saver_enabled_description,
        onDismiss = viewModel::dismissDataSavingInfoCard,
        dismissLabel = UiMainDashboardCardDataSavingWarningSingletons.dismissLabel,
        // Opens this app's unrestricted-data setting; the card updates on the next resume.
        onSettings = {
            context.startActivity(
                Intent(
                    Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS,
                    Uri.parse("package:${context.packageName}"),
                )
            )
        },
        settingsLabel = UiMainDashboardCardDataSavingWarningSingletons.settingsLabel,
        modifier = modifier,
    )
}

/** A dashboard warning: title, description, and the dismiss and settings buttons. */
@Composable
internal fun DashboardWarningCard(
    @StringRes title: Int,
    @StringRes description: Int,
    onDismiss: () -> Unit,
    dismissLabel: @Composable RowScope.() -> Unit,
    onSettings: () -> Unit,
    settingsLabel: @Composable RowScope.() -> Unit,
    modifier: Modifier = Modifier,
) {
    // fillMaxWidth is chained after the caller's modifier, so the card always spans the width it
    // is given.
    OutlinedCard(modifier = modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(text = stringResource(title), style = MaterialTheme.typography.titleMedium)
            Text(text = stringResource(description), style = MaterialTheme.typography.bodyMedium)
            // Arrangement.End pushes both buttons to the right edge, in order: dismiss first, then
            // settings.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
            ) {
                // Both button labels are composable slots filled by the caller, so each warning
                // brings its own wording.
                TextButton(onClick = onDismiss, content = dismissLabel)
                TextButton(onClick = onSettings, content = settingsLabel)
            }
        }
    }
}
