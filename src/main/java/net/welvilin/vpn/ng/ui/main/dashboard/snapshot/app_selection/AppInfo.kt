/*
 * Holds one app's package name, name and system-app flag; as a data class, two instances are equal
 * only when all three fields match.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.app_selection

data class AppInfo(
    val packageName: String,
    val appName: String,
    val isSystemApp: Boolean,
)
