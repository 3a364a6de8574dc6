package net.welvilin.vpn.ng.ui.main.dashboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import net.welvilin.vpn.ng.serializable.SerializableSnapshotAppSelection
import net.welvilin.vpn.ng.ui.main.dashboard.snapshot.app_selection.AppIcon

/**
 * Item content of the snapshot's app list: shows the icon of the app at [index].
 *
 * @param items The app selections of the snapshot
 * @param index The index of the item to show
 */
@Composable
internal fun LazyItemScope.SnapshotAppItemContent(
    items: List<SerializableSnapshotAppSelection>,
    index: Int
) {
    // items[index] throws IndexOutOfBoundsException unless index is in 0 until items.size, so the
    // list's item count must come from this same items list.
    AppIcon(packageName = items[index].appId, packageManager = LocalContext.current.packageManager)
}
