/*
 * Turns every installed application into an AppInfo with its label and system flag, then sorts
 * them locale-aware using the set of packages that own a launcher activity.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.app_selection

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import java.text.Collator

internal fun loadSortedAppList(
    packageManager: PackageManager
): List<AppInfo> {
    // Uses the default locale, so labels sort by the user's language rules rather than raw
    // character codes.
    val collator = Collator.getInstance()

    val launcherIntent = Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_LAUNCHER)

    // A set, so a package with several launcher activities counts once; in the comparator a
    // launchable app yields false, which sorts before true.
    val launcherPackages = packageManager
        .queryIntentActivities(launcherIntent, 0)
        .map { it.activityInfo.packageName }
        .toSet()

    // Launchable apps come first, then everything is ordered by its label.
    return packageManager.getInstalledApplications(0)
        .map { appInfo ->
            AppInfo(
                packageName = appInfo.packageName,
                appName = packageManager.getApplicationLabel(appInfo).toString(),
                isSystemApp = appInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0
            )
        }
        .sortedWith(
            compareBy<AppInfo> { it.packageName !in launcherPackages }
                .thenComparator { a, b -> collator.compare(a.appName, b.appName) }
        )
}
