/*
 * Renders two dashboard pieces from the shared view model's state flows: a details screen with the
 * active connection setting, a link to saved settings and the public IP status, and a credit
 * balance row. Each composable collects StateFlows with collectAsState, so it recomposes whenever
 * the view model emits. Both navigate by string route through the passed NavHostController.
 * Editing is gated by vpnStatus.canEdit, and the balance row picks its target and wording from
 * whether credits are needed and running low.
 */
package net.welvilin.vpn.ng.ui.main.dashboard

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import java.text.NumberFormat

import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.serializable.requiresCreditsFor
import net.welvilin.vpn.ng.ui_model.UiModelAppView

@Composable
fun UiDashboardDetailsScreen(
	viewModel: UiModelAppView,
	navController: NavHostController,
) {
	val activeSnapshot by viewModel.activeSnapshot.collectAsState()
	// When canEdit is false, both connection rows are disabled and dimmed to 0.38 alpha, and a
	// hint is shown under the card.
	val canEdit = viewModel.uiState.collectAsState().value.vpnStatus.canEdit

	Column(
		modifier = Modifier
			.fillMaxSize()
			.verticalScroll(rememberScrollState())
			.padding(16.dp),
		verticalArrangement = Arrangement.spacedBy(16.dp),
	) {
		// MARK: Connection
		OutlinedCard(modifier = Modifier.fillMaxWidth()) {
			val snapshot = activeSnapshot
			if (snapshot != null) {
				// Shown only when a snapshot is active. The click calls startEditingSnapshot with
				// its id before navigating, so the edit screen opens on that snapshot. A blank
				// name falls back to the default name string.
				ConnectionSettingRow(
					label = snapshot.name.ifBlank { stringResource(R.string.connection_default_name) },
					value = stringResource(R.string.snapshot_new_or_edit_title),
					enabled = canEdit,
					onClick = {
						viewModel.startEditingSnapshot(snapshot.id)
						navController.navigate("DashboardSnapshotNewOrEdit")
					},
				)
				HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))
			}
			Row(
				modifier = Modifier
					.fillMaxWidth()
					.clickable(enabled = canEdit, role = Role.Button) {
						// The row stays visible while editing is locked; clickable(enabled =
						// canEdit) only blocks the tap.
						navController.navigate("DashboardSnapshotSelection")
					}
					.heightIn(min = 56.dp)
					.padding(16.dp),
				verticalAlignment = Alignment.CenterVertically,
			) {
				Text(
					text = stringResource(R.string.connection_saved_settings),
					style = MaterialTheme.typography.bodyLarge,
					modifier = Modifier.weight(1f),
					color = MaterialTheme.colorScheme.onSurface.copy(alpha = if (canEdit) 1f else 0.38f),
				)
				Icon(
					imageVector = Icons.Default.ChevronRight,
					contentDescription = null,
					modifier = Modifier.size(20.dp),
					tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = if (canEdit) 1f else 0.38f),
				)
			}
		}
		// Explains to the user why the rows above are dimmed and inert.
		if (!canEdit) {
			Text(
				text = stringResource(R.string.connection_disconnect_to_edit),
				style = MaterialTheme.typography.bodySmall,
				color = MaterialTheme.colorScheme.onSurfaceVariant,
			)
		}

		// MARK: IP Status
		OutlinedCard(modifier = Modifier.fillMaxWidth()) {
			Box(modifier = Modifier.padding(16.dp)) {
				UiPublicIpStatus(viewModel)
			}
		}
	}
}

@Composable
fun UiDashboardCreditBalance(
	viewModel: UiModelAppView,
	navController: NavHostController,
) {
	val userInfo by viewModel.userInfo.collectAsState()
	val activeSnapshot by viewModel.activeSnapshot.collectAsState()
	val routeState by viewModel.automaticRouteState.collectAsState()
	val vpnRoute = viewModel.uiState.collectAsState().value.vpnStatus.route
	// Nothing is drawn until user info has loaded, or while v4User is nonzero.
	val user = userInfo ?: return
	if (user.v4User != 0) return
	// Uses the default locale with exactly two decimals, so 3.5 shows as "3.50" in an English
	// locale and "3,50" in a German one.
	val formatter = NumberFormat.getNumberInstance().apply {
		minimumFractionDigits = 2
		maximumFractionDigits = 2
	}
	val balance = formatter.format(user.payCredits)
	val currency = user.payCurrency
	// The location is taken from the first source that has one. First comes the live VPN route's
	// exitLocation, then the primary server from the automatic route state for the active
	// snapshot, then the snapshot's selected primary server. If none of these has a location, it
	// falls back to an empty string.
	val location = vpnRoute?.exitLocation
		?: (activeSnapshot?.let { routeState.routesFor(it)?.primaryServer?.location }
			?: activeSnapshot?.selectedPrimaryServer?.location
			?: "")
	// With no active snapshot, credits are treated as required.
	val requiresCredits = activeSnapshot?.nodeMode?.requiresCreditsFor(location) ?: true
	// If credits are required and payCredits is 0.0, the balance counts as low even when
	// payCreditsRunningLow is false. If credits are not required, it is never low.
	val isLow = requiresCredits && (user.payCreditsRunningLow || user.payCredits <= 0.0)

	Row(
		modifier = Modifier
			.fillMaxWidth()
			.clickable(role = Role.Button) {
				// A low balance routes to "Credits" and otherwise to "Account". The same flag
				// picks the trailing label and its color below.
				navController.navigate(
					if (isLow) "Credits" else "Account",
				)
			}
			.heightIn(min = 48.dp)
			.padding(horizontal = 4.dp, vertical = 12.dp),
		verticalAlignment = Alignment.CenterVertically,
		horizontalArrangement = Arrangement.spacedBy(12.dp),
	) {
		Column(
			modifier = Modifier.weight(1f),
			verticalArrangement = Arrangement.spacedBy(4.dp),
		) {
			Text(
				text = stringResource(R.string.connection_balance, balance, currency),
				style = MaterialTheme.typography.bodySmall,
				color = MaterialTheme.colorScheme.onSurfaceVariant,
			)
			if (isLow) {
				Text(
					text = stringResource(R.string.connection_balance_low),
					style = MaterialTheme.typography.bodySmall,
					color = MaterialTheme.colorScheme.error,
				)
			}
		}
		Text(
			text = stringResource(if (isLow) R.string.buy_credits else R.string.account),
			style = MaterialTheme.typography.labelMedium,
			color = if (isLow) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
		)
	}
}
