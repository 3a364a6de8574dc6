/*
 * Builds the settings screen in two layers: UiMainSettingsScreen gathers state from the view
 * model, the app config and the application's diagnostics consent, then passes plain values and
 * callbacks to UiMainSettingsContent, which only lays them out. User changes travel back through
 * those callbacks: the backup switch writes to the config, the diagnostics switch goes to the
 * consent holder, and the restore and latency rows navigate by route name. The helpers defined
 * below give sections and rows a shared look, tinted with one accent color picked from the surface
 * luminance. The licenses dialog flag is the only state the content layer keeps itself.
 */
package net.welvilin.vpn.ng.ui.main.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import net.welvilin.vpn.ng.MainApplication
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.serializable.SerializableRttSettings
import net.welvilin.vpn.ng.ui_model.UiModelAppView

/**
 * Settings screen: automatic backup and restore, the latency settings entry, diagnostics sharing,
 * the open source licenses and the app version.
 */
@Composable
internal fun UiMainSettingsScreen(
    viewModel: UiModelAppView,
    navController: NavHostController,
    modifier: Modifier = Modifier,
) {
    // The same config object seeds the local backup flag below and receives every write from the
    // switch.
    val appConfig = viewModel.appConfig
    // Collected as state, so the latency summary recomposes when the settings flow emits new
    // values.
    val rttSettings by viewModel.rttSettings.collectAsState()
    val diagnostics = MainApplication.instance.onboardingDiagnostics
    // The consent flow holds a nullable Boolean; it is turned into a plain Boolean further down.
    val diagnosticsSharing by diagnostics.consent.collectAsState()
    // The backup flag lives in the app config file, which offers no flow, so the screen keeps its
    // own copy and writes every change through.
    var backupEnabled by remember { mutableStateOf(appConfig.isBackupConfModeEnabled()) }

    // The backup callback writes the config before updating the local copy, so the switch shows
    // only what was stored. The route strings must match destinations registered with the
    // navigation host.
    UiMainSettingsContent(
        backupEnabled = backupEnabled,
        rttSettings = rttSettings,
        onBackupChange = { enabled ->
            appConfig.setSyncConfModeEnabled(enabled)
            backupEnabled = enabled
        },
        onRestoreBackupRequested = { navController.navigate("SettingsRestoreBackup") },
        onRttSettingsRequested = { navController.navigate("SettingsRtt") },
        // An unknown (null) consent shows as off.
        isDiagnosticsSharingEnabled = diagnosticsSharing == true,
        onDiagnosticsSharingEnabledChange = diagnostics::setConsent,
        modifier = modifier,
    )
}

/**
 * Stateless layout of the settings: every value arrives as a parameter and every change leaves
 * through a callback, except the licenses dialog flag held here.
 */
@Composable
internal fun UiMainSettingsContent(
    backupEnabled: Boolean,
    rttSettings: SerializableRttSettings,
    onBackupChange: (Boolean) -> Unit,
    onRestoreBackupRequested: () -> Unit,
    onRttSettingsRequested: () -> Unit,
    isDiagnosticsSharingEnabled: Boolean,
    onDiagnosticsSharingEnabledChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Same accent rule as the latency settings screen: a dark surface takes the light brand color.
    val isDark = MaterialTheme.colorScheme.surface.luminance() < 0.5f
    // With the 0.5 threshold, a surface luminance of 0.1 gives isDark true and the light brand
    // color, while 0.9 gives the dark one.
    val accent = colorResource(if (isDark) R.color.welvilin_light else R.color.welvilin_dark)
    val context = LocalContext.current
    // Held with remember, so it lasts across recompositions but not when this composition is
    // discarded.
    var showLicenses by remember { mutableStateOf(false) }

    // The outer column fills and scrolls the screen and centers the inner one; the padding comes
    // after verticalScroll, so it scrolls with the content.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(top = 16.dp, bottom = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Caps content at 600dp like the save bar and puts 24dp between sections.
        Column(
            modifier = Modifier
                .widthIn(max = 600.dp)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            SettingsSection(stringResource(R.string.settings_backup_section)) {
                SettingsSectionBackup(
                    accent = accent,
                    autoBackupEnabled = backupEnabled,
                    onAutoBackupEnabledChange = onBackupChange,
                    onRestoreBackupRequested = onRestoreBackupRequested,
                    isDarkTheme = isDark,
                )
            }
            // getOrElse guards the index: rttProtocol 1 shows "UDP", while 3 or -1 falls back to
            // "TCP".
            SettingsSection(stringResource(R.string.settings_network_section)) {
                // rttProtocol is the index into the same list the latency screen offers.
                SettingsSectionLatency(
                    accent = accent,
                    protocolLabel = listOf("TCP", "UDP", "ICMP").getOrElse(rttSettings.rttProtocol) { "TCP" },
                    rttSettings = rttSettings,
                    onRttSettingsRequested = onRttSettingsRequested,
                )
            }
            // Three rows share this section's surface, separated by inset dividers.
            SettingsSection(stringResource(R.string.settings_operations)) {
                DiagnosticsSharingRow(
                    diagnosticsSharing = isDiagnosticsSharingEnabled,
                    onDiagnosticsSharingChange = onDiagnosticsSharingEnabledChange,
                    accent = accent,
                    dark = isDark,
                )
                // The 56dp inset equals 16dp row padding plus the 24dp icon plus 16dp spacing, so
                // the line starts under the label text rather than under the icon.
                HorizontalDivider(
                    modifier = Modifier.padding(start = 56.dp),
                    color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
                )
                // Tapping only raises the local flag; the dialog itself is composed after the
                // scroll column.
                SettingsNavigationRow(
                    icon = Icons.Outlined.Description,
                    title = stringResource(R.string.settings_open_source_licenses),
                    description = stringResource(R.string.licenses_openvpn_source),
                    accent = accent,
                    onClick = { showLicenses = true },
                )
                HorizontalDivider(
                    modifier = Modifier.padding(start = 56.dp),
                    color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
                )
                // Built like SettingsNavigationRow but without the clickable Surface or chevron,
                // so the version row takes no taps.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    SettingsIcon(Icons.Outlined.Info, accent)
                    // The package info is looked up on every recomposition; a null versionName
                    // becomes an empty description.
                    SettingsLabel(
                        stringResource(R.string.settings_app_version),
                        context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty(),
                        Modifier.weight(1f),
                    )
                }
            }
        }
    }

    // Composed outside the scroll column and only while the flag is set; its onDismiss clears the
    // flag, which removes the dialog.
    if (showLicenses) {
        OpenSourceLicensesDialog(onDismiss = { showLicenses = false })
    }
}

/** A titled group of settings rows on one surface. */
@Composable
internal fun SettingsSection(
    title: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Title sits 8dp above the surface holding the rows.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            text = title,
            modifier = Modifier.padding(horizontal = 4.dp),
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Surface(
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surfaceContainerLow,
        ) {
            // The caller's ColumnScope lambda runs directly in this full-width column, so rows can
            // use weight and fill the surface width.
            Column(modifier = Modifier.fillMaxWidth(), content = content)
        }
    }
}

/** The leading icon of a settings row, tinted with the accent. */
@Composable
internal fun SettingsIcon(icon: ImageVector, accent: Color) {
    // No content description, since the row's label text carries the meaning. The 24dp size is
    // part of the 56dp divider inset.
    Icon(
        imageVector = icon,
        contentDescription = null,
        modifier = Modifier.size(24.dp),
        tint = accent,
    )
}

/** Title and description of a settings row. */
@Composable
internal fun SettingsLabel(title: String, description: String, modifier: Modifier = Modifier) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(text = title, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
        Text(
            text = description,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * A switch that only shows its state: the row around it is toggleable and handles the change, so
 * the switch itself takes no clicks.
 */
@Composable
internal fun SettingsSwitch(
    checked: Boolean,
    accent: Color,
    isDarkTheme: Boolean,
    modifier: Modifier = Modifier,
) {
    // The checked thumb uses the same dark-theme color constant as the save button's content in
    // AppViewSaveBar, so both match on the accent.
    Switch(
        checked = checked,
        onCheckedChange = null,
        modifier = modifier,
        colors = SwitchDefaults.colors(
            checkedTrackColor = accent,
            checkedThumbColor = if (isDarkTheme) Color(0xFF052844) else Color.White,
        ),
    )
}

/** A tappable settings row that leads somewhere else, ending in a chevron. */
@Composable
internal fun SettingsNavigationRow(
    icon: ImageVector,
    title: String,
    description: String,
    accent: Color,
    onClick: () -> Unit,
) {
    // The Surface makes the whole row one click target; a transparent color lets the section's
    // surface color show through.
    Surface(onClick = onClick, color = Color.Transparent) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            SettingsIcon(icon, accent)
            SettingsLabel(title, description, Modifier.weight(1f))
            // The auto-mirrored chevron flips to point left in right-to-left layouts.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
