/*
 * Renders the dashboard card for the active connection snapshot, reading four state flows from the
 * view model and branching on whether a snapshot exists, whether the account needs attention and
 * whether the VPN status allows editing. Every tap either calls a view model method, navigates by
 * route string through the NavHostController, or does both. ConnectionSettingRow is the shared
 * clickable row used for the apps and destination entries, dimming itself when editing is
 * disabled. A local stale flag links the route picker's callback to the error text shown below it.
 */
package net.welvilin.vpn.ng.ui.main.dashboard

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.serializable.SerializableSnapshotNodeMode
import net.welvilin.vpn.ng.serializable.SerializableSnapshotVpnMode
import net.welvilin.vpn.ng.serializable.hasPaidNodeAccess
import net.welvilin.vpn.ng.serializable.requiresPaidAccess
import net.welvilin.vpn.ng.serializable.supportsDestination
import net.welvilin.vpn.ng.serializable.needsAccountAction
import net.welvilin.vpn.ng.ui_model.UiModelAppView

/**
 * Recomposes whenever any of the collected flows emits. When there is no snapshot, it shows either
 * the account block or the get-started text, and never the settings rows.
 */
@Composable
fun UiMainDashboardCardSnapshot(
    viewModel: UiModelAppView,
    navController: NavHostController,
    modifier: Modifier = Modifier
) {
    val activeSnapshot by viewModel.activeSnapshot.collectAsState()
    val automaticRouteState by viewModel.automaticRouteState.collectAsState()
    val uiState by viewModel.uiState.collectAsState()
    val userInfo by viewModel.userInfo.collectAsState()
    // Keyed on the snapshot and the route state, so the stale warning resets to false as soon as
    // either value changes.
    var staleRouteSelection by remember(activeSnapshot, automaticRouteState) { mutableStateOf(false) }
    val canEditConfiguration = uiState.vpnStatus.canEdit
    val activeConfiguration = activeSnapshot
    // This is false whenever the VPN status forbids editing, so the account block is hidden while
    // the configuration is locked, whatever the account holds.
    val needsAccountAction = canEditConfiguration && userInfo.needsAccountAction(activeConfiguration)
    // This is true only when userInfo is non-null with hasPaidNodeAccess false and the snapshot is
    // non-null with a node mode that requiresPaidAccess; a null on either side gives false.
    val isBasicOnlyAction = userInfo?.hasPaidNodeAccess == false &&
        activeConfiguration?.nodeMode?.requiresPaidAccess == true

    OutlinedCard(modifier = modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // With no snapshot, the new-or-edit title is used. A snapshot whose name is blank or
            // whitespace, such as "  ", falls back to the default connection name.
            Text(
                text = activeConfiguration?.name?.let { name ->
                    name.ifBlank { stringResource(R.string.connection_default_name) }
                } ?: stringResource(R.string.snapshot_new_or_edit_title),
                modifier = Modifier.weight(1f),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleSmall
            )
            // The details button is shown in every state, including when there is no snapshot.
            TextButton(onClick = { navController.navigate("ConnectionDetails") }) {
                Text(pluralStringResource(R.plurals.connection_details_title, 1))
            }
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

        if (needsAccountAction) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(
                    text = stringResource(
                        when {
                            // Branch order matters: the basic-only case takes priority over the
                            // v4User check, so a user with both conditions sees the basic-only
                            // text.
                            isBasicOnlyAction -> R.string.editor_mode
                            userInfo?.v4User == 0 -> R.string.connection_top_up_first
                            else -> R.string.connection_check_plan
                        }
                    ),
                    style = MaterialTheme.typography.titleLarge
                )
                Text(
                    text = stringResource(
                        when {
                            isBasicOnlyAction -> R.string.connection_basic_only_description
                            userInfo?.v4User == 0 -> R.string.connection_no_credit_description
                            else -> R.string.connection_no_plan_description
                        }
                    ),
                    style = MaterialTheme.typography.bodyMedium
                )
                // The title, the description and this button's action are chosen by the same two
                // conditions, so the three always describe the same case.
                OutlinedButton(onClick = {
                    if (isBasicOnlyAction) {
                        // The !! cannot fail here because isBasicOnlyAction is true only when
                        // activeConfiguration is non-null. The calls run in this order: start
                        // editing this snapshot, switch its node mode to basic, then open the
                        // editor.
                        viewModel.startEditingSnapshot(activeConfiguration!!.id)
                        viewModel.updateCandidateSnapshotField {
                            it.copy(nodeMode = SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_BASIC)
                        }
                        navController.navigate("DashboardSnapshotNewOrEdit")
                    } else {
                        viewModel.saveNodeListOptions("", viewModel.nodeSort)
                        // With no snapshot, the user goes to initial setup; otherwise they go to
                        // node selection for the existing snapshot.
                        navController.navigate(if (activeConfiguration == null) "ConnectionSetup" else "ConnectionNode")
                    }
                }) {
                    // The label depends only on isBasicOnlyAction. It is produced by calling
                    // invoke with the RestrictedModeButtonLabel value as receiver.
                    with(RestrictedModeButtonLabel(isBasicOnlyAction)) { invoke() }
                }
            }
            // The divider separates the account block from the settings rows and is drawn only
            // when those rows follow.
            if (activeConfiguration != null) {
                HorizontalDivider()
            }
        }

        // The get-started prompt is shown only when the account block is not already filling the
        // card.
        if (activeConfiguration == null && !needsAccountAction) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(
                    text = stringResource(R.string.connection_get_started),
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    text = stringResource(R.string.workflow_choose_scope_first),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        } else if (activeConfiguration != null) {
            // The exclude label applies only when reverse selection is on and the mode is per-app
            // VPN. For example, reverse selection in any other mode still shows the plain apps
            // label.
            ConnectionSettingRow(
                label = stringResource(
                    if (activeConfiguration!!.perAppReverseSelection &&
                        activeConfiguration!!.vpnMode == SerializableSnapshotVpnMode.SERIALIZABLE_SNAPSHOT_VPN_MODE_PER_APP_VPN
                    ) {
                        R.string.apps_exclude_selected
                    } else {
                        R.string.connection_apps
                    }
                ),
                value = "",
                enabled = canEditConfiguration,
                content = { UiSelectedAppsSummary(activeConfiguration!!) },
                onClick = { navController.navigate("ConnectionApps") }
            )
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 16.dp),
                color = MaterialTheme.colorScheme.outlineVariant
            )
            // canEditConfiguration is passed as selected. The callback puts the boolean into the
            // route's isSecondary query argument.
            DashboardServerRows(
                snapshot = activeConfiguration,
                state = automaticRouteState,
                selected = canEditConfiguration,
                onSelectServer = { secondServer -> navController.navigate("ConnectionNode?isSecondary=$secondServer") }
            )

            // The destination row appears only for snapshots that support a destination.
            if (activeConfiguration!!.supportsDestination) {
                ConnectionSettingRow(
                    label = stringResource(R.string.editor_destination),
                    value = activeConfiguration!!
                        .destinationHint
                        ?.location
                        ?.takeIf { it != "Unknown" }
                        ?: stringResource(R.string.editor_choose_destination),
                    enabled = canEditConfiguration,
                    onClick = { navController.navigate("ConnectionDestination") }
                )
            }
            // A path is accepted only if startReviewingRecommendedRoute returns true, and only
            // then does navigation to the editor happen. A false result sets the stale flag and
            // keeps the user on the dashboard.
            AutomaticRouteStatus(
                snapshot = activeConfiguration,
                state = automaticRouteState,
                editable = canEditConfiguration,
                connected = uiState.vpnIsActive,
                onSelectPath = { path ->
                    staleRouteSelection = !viewModel.startReviewingRecommendedRoute(activeConfiguration, path)
                    if (!staleRouteSelection) navController.navigate("DashboardSnapshotNewOrEdit")
                },
                isPathSelectable = { path -> viewModel.canReviewRecommendedRoute(activeConfiguration, path) },
                onRecalculate = viewModel::recalculateAutomaticRoutes
            )
            // The warning stays until a later pick succeeds or the snapshot or route state
            // changes, which resets the remembered flag.
            if (staleRouteSelection) {
                Text(
                    text = stringResource(R.string.auto_route_choice_stale),
                    modifier = Modifier.padding(horizontal = 16.dp),
                    color = MaterialTheme.colorScheme.error
                )
            }
            Spacer(modifier = Modifier.height(4.dp))
            // The connected note and the disconnect-to-edit note are checked separately, so both
            // can appear together.
            if (uiState.vpnIsConnected) {
                Text(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    text = stringResource(R.string.workflow_edit_connected),
                    style = MaterialTheme.typography.bodySmall
                )
            }
            if (!canEditConfiguration) {
                Text(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    text = stringResource(R.string.connection_disconnect_to_edit),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * Draws a full-width row at least 64dp tall, with a small label, then either custom content or the
 * value text, followed by a chevron. When disabled, the row ignores clicks and every part is
 * dimmed.
 */
@Composable
fun ConnectionSettingRow(
    label: String,
    value: String,
    enabled: Boolean = true,
    content: (@Composable () -> Unit)? = null,
    onClick: () -> Unit
) {
    // Disabled rows are drawn with reduced alpha
    val contentColor = MaterialTheme.colorScheme.onSurface.copy(alpha = if (enabled) 1f else 0.38f)
    // The label color is also used as the chevron tint, so the icon dims together with the label.
    val labelColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = if (enabled) 1f else 0.38f)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .heightIn(min = 64.dp)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(
                text = label,
                color = labelColor,
                style = MaterialTheme.typography.bodySmall
            )
            // Providing the dimmed color as LocalContentColor lets custom content inherit the
            // disabled look without needing its own enabled parameter.
            CompositionLocalProvider(LocalContentColor provides contentColor) {
                if (content != null) {
                    content()
                } else {
                    Text(text = value, style = MaterialTheme.typography.bodyLarge)
                }
            }
        }
        Icon(
            imageVector = Icons.Default.ChevronRight,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = labelColor
        )
    }
}
