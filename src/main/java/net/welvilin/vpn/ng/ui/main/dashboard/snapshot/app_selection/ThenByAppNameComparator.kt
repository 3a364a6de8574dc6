package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.app_selection

import java.text.Collator

/**
 * Orders by [thenComparator] first and, on a tie, by appName using [collator].
 */
private class ThenByAppNameComparator(
    private val thenComparator: Comparator<AppInfo>,
    private val collator: Collator,
) : Comparator<AppInfo> {
    override fun compare(
        a: AppInfo,
        b: AppInfo,
    ): Int {
        val primary = thenComparator.compare(a, b)
        if (primary != 0) return primary

        // Collator orders names by locale rules rather than raw character codes, only when groups
        // tie.
        return collator.compare(a.appName, b.appName)
    }
}
