/*
 * Bundles the callbacks for the notification rationale check, VPN consent, notification
 * permission, connect and disconnect, so callers receive them as one value.
 */
package net.welvilin.vpn.ng

import android.content.Intent
import android.os.ResultReceiver

class ConnectionPermissionOperations(
    val needsNotificationRationale: () -> Boolean,
    val prepareVpn: () -> Intent?,
    val launchVpnPermission: (Intent) -> Unit,
    val launchNotificationPermission: () -> Unit,
    val connect: (ResultReceiver?) -> Unit,
    val disconnect: (ResultReceiver?) -> Unit
)
