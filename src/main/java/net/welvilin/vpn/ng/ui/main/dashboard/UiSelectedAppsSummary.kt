/*
 * Summarises which apps a VPN snapshot covers: fixed all-apps text in full-VPN mode, otherwise
 * icons and labels for up to two enabled selected apps plus a count. Enabled package names are
 * derived from the snapshot and cached, then resolved to display labels on the IO dispatcher, with
 * package names shown until the labels arrive.
 */
package net.welvilin.vpn.ng.ui.main.dashboard

import android.content.pm.PackageManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig
import net.welvilin.vpn.ng.serializable.SerializableSnapshotVpnMode
import net.welvilin.vpn.ng.ui.main.dashboard.snapshot.app_selection.AppIcon

@Composable
fun UiSelectedAppsSummary(
    snapshot: SerializableSnapshotConfig,
) {
    if (snapshot.vpnMode == SerializableSnapshotVpnMode.SERIALIZABLE_SNAPSHOT_VPN_MODE_FULL_VPN) {
        Text(stringResource(R.string.connection_all_apps))
    } else {
        val context = LocalContext.current
        val pm = context.packageManager
        // Recomputed only when selectedApps changes; disabled entries are dropped here, so they
        // affect neither icons, names nor the count.
        val packages = remember(snapshot.selectedApps) {
            snapshot.selectedApps.filter { it.isEnabled }.map { it.appId }
        }
        // Starts with the raw package list, so the text shows package ids at once and swaps in
        // labels when lookup ends; lookup restarts if the packages or package manager change.
        val appNames = produceState(packages, packages, pm) {
            value = withContext(Dispatchers.IO) {
                packages.map { pkg ->
                    try {
                        val info = pm.getApplicationInfo(pkg, 0)
                        pm.getApplicationLabel(info).toString()
                    } catch (e: PackageManager.NameNotFoundException) {
                        pkg
                    }
                }
            }
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // app icons
            for (pkg in packages.take(2)) {
                Box(modifier = Modifier.size(28.dp), contentAlignment = Alignment.TopStart) {
                    AppIcon(packageName = pkg, packageManager = pm)
                }
            }

            // text
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = appNames.value.take(2).joinToString(", "),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )

                // The count covers every enabled app, not only the two shown; reverse selection
                // picks the excluded-count wording.
                Text(
                    text = stringResource(
                        if (snapshot.perAppReverseSelection) R.string.connection_excluded_app_count
                        else R.string.selected_app_count,
                        packages.size
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
