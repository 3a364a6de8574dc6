/*
 * Decides whether route preparation can be skipped before a connection snapshot is applied.
 * Otherwise it hands off to UiModelAppView.prepareRoute, which shares the prepared holder with the
 * caller.
 */
package net.welvilin.vpn.ng.ui_model

import kotlin.jvm.internal.Ref
import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig
import net.welvilin.vpn.ng.serializable.requiresAutomaticRoutes
import net.welvilin.vpn.ng.tunnel.AutomaticRouteState

internal class ApplyConnectionPrepare(
    private val snapshot: SerializableSnapshotConfig,
    private val view: UiModelAppView,
    private val trackPreparation: Boolean,
    private val prepared: Ref.ObjectRef<AutomaticRouteState?>,
) {
    /**
     * Preparation is skipped only when all three checks hold: the snapshot requires automatic
     * routes, the service is running and there are no measurements. In that case it reports
     * success with an empty message. Any other combination, such as a running service that has
     * measurements, goes to prepareRoute.
     */
    suspend operator fun invoke(): Pair<Boolean, String> =
        if (
            snapshot.requiresAutomaticRoutes &&
            view.app.isWelvilinServiceRunning() &&
            !view.dependencies.hasMeasurements()
        ) {
            true to ""
        } else {
            UiModelAppView.prepareRoute(trackPreparation, view, prepared, snapshot)
        }
}
