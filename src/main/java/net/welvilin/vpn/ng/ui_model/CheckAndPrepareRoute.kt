/*
 * Returns a success flag paired with a message. It either skips route preparation or hands the
 * snapshot and the shared route holder to UiModelAppView.prepareRoute.
 */
package net.welvilin.vpn.ng.ui_model

import kotlin.jvm.internal.Ref
import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig
import net.welvilin.vpn.ng.serializable.requiresAutomaticRoutes
import net.welvilin.vpn.ng.tunnel.AutomaticRouteState

internal suspend fun checkAndPrepareRoute(
    view: UiModelAppView,
    snapshot: SerializableSnapshotConfig,
    preparedRoute: Ref.ObjectRef<AutomaticRouteState?>,
): Pair<Boolean, String> {
    // Route preparation is skipped while the service runs without prepared measurements
    val reuseConnectedRoute =
        snapshot.requiresAutomaticRoutes &&
            view.app.isWelvilinServiceRunning() &&
            !view.rttCheck.hasPreparedMeasurements
    // All three conditions must hold to skip; if automatic routes are not required, preparation
    // always runs.
    if (reuseConnectedRoute) return true to ""
    return UiModelAppView.prepareRoute(false, view, preparedRoute, snapshot)
}
