/*
 * Saves a snapshot together with whatever route is in the shared holder. It prepares a route first
 * only when a reconnect is wanted and no route is held yet.
 */
package net.welvilin.vpn.ng.ui_model

import kotlin.jvm.internal.Ref
import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig
import net.welvilin.vpn.ng.tunnel.AutomaticRouteState

internal suspend fun prepareAndSave(
    view: UiModelAppView,
    shouldReconnect: Boolean,
    snapshot: SerializableSnapshotConfig,
    preparedRoute: Ref.ObjectRef<AutomaticRouteState?>,
): Pair<Boolean, String> {
    val prepared =
        if (shouldReconnect && preparedRoute.element == null) {
            UiModelAppView.prepareRoute(false, view, preparedRoute, snapshot)
        } else {
            true to ""
        }
    // A failed preparation returns its message and skips saving.
    if (!prepared.first) return prepared
    return view.saveSnapshot(snapshot, preparedRoute.element)
}
