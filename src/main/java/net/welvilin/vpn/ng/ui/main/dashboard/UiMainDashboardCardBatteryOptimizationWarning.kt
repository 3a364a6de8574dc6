package net.welvilin.vpn.ng.ui.main.dashboard

import android.content.Intent
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.ui_model.UiModelAppView

/**
 * Shown while battery optimization may stop this app in the background, until the user exempts
 * the app or dismisses the card for good.
 */
@Composable
fun UiMainDashboardCardBatteryOptimizationWarning(
    viewModel: UiModelAppView,
    modifier: Modifier = Modifier,
) {
    val uiState by viewModel.uiState.collectAsState()
    if (!uiState.isBatteryOptimizationEnabled || !uiState.showBatteryOptimizationInfoCard) return
    val context = LocalContext.current

    DashboardWarningCard(
        title = R.string.battery_optimization_enabled_title,
        description = R.string.battery_optimization_enabled_description,
        onDismiss = viewModel::dismissBatteryOptimizationInfoCard,
        dismissLabel = UiMainDashboardCardBatteryOptimizationWarningSingletons.dismissLabel,
        // Opens the battery optimization list; the card updates on the next resume.
        onSettings = { context.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) },
        settingsLabel = UiMainDashboardCardBatteryOptimizationWarningSingletons.settingsLabel,
        modifier = modifier,
    )
}
