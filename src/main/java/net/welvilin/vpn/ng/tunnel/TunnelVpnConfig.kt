/*
 * Builds one space-separated option string from the auth config, the snapshot's MTU and either the
 * exit address as a d, token (full VPN mode) or p,/P, tokens for the enabled selected apps.
 */
package net.welvilin.vpn.ng.tunnel

import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig
import net.welvilin.vpn.ng.serializable.SerializableSnapshotVpnMode

internal fun buildTunnelVpnConfig(
    authConfig: String,
    snapshot: SerializableSnapshotConfig,
    exitPrivateIp: String,
): String {
    val isFullVpn = snapshot.vpnMode == SerializableSnapshotVpnMode.SERIALIZABLE_SNAPSHOT_VPN_MODE_FULL_VPN
    // In full VPN mode the exit address must be non-blank; other modes accept any value, even
    // blank.
    require(!isFullVpn || exitPrivateIp.isNotBlank()) {
        "Missing resolved exit DNS address"
    }
    return buildString {
        append(
            if (isFullVpn) {
                // Splitting on whitespace runs and keeping no empty or d, tokens turns "a  d,x b"
                // into "a b", so only the appended d, token remains.
                authConfig
                    .split(Regex("\\s+"))
                    .filter { it.isNotEmpty() && !it.startsWith("d,") }
                    .joinToString(" ")
            } else {
                authConfig
            },
        )
        append(" m,${snapshot.mtu}")
        if (isFullVpn) {
            append(" d,$exitPrivateIp")
        } else {
            // Disabled apps are skipped; the reverse-selection flag switches every emitted token
            // from p, to P,.
            snapshot.selectedApps
                .filter { it.isEnabled }
                .forEach { selection ->
                    append(
                        if (snapshot.perAppReverseSelection) {
                            " P,${selection.appId}"
                        } else {
                            " p,${selection.appId}"
                        },
                    )
                }
        }
    }
}
