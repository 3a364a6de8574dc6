/*
 * Either a display name with icon, or only a package name in the NotFound case.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.parts

import android.graphics.drawable.Drawable

sealed class AppDisplayInfo {
    data class Valid(val name: String, val icon: Drawable): AppDisplayInfo()
    data class NotFound(val packageName: String): AppDisplayInfo()
}
