package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.app_selection

/**
 * Orders launchable apps first, then other user apps, then system apps.
 */
private class LaunchableFirstComparator(
    private val launchable: Set<String>,
) : Comparator<AppInfo> {
    override fun compare(
        a: AppInfo,
        b: AppInfo,
    ): Int {
        // A launchable app ranks 0 even when it is a system app. Equal groups return 0 for a later
        // tie-break.
        val ga = if (a.packageName in launchable) 0 else if (!a.isSystemApp) 1 else 2
        val gb = if (b.packageName in launchable) 0 else if (!b.isSystemApp) 1 else 2
        return compareValues(ga, gb)
    }
}
