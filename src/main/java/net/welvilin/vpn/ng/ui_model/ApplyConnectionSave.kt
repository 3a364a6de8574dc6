/*
 * Saves a connection snapshot, first preparing routes if this is a reconnect and nothing has been
 * prepared yet. When trackPreparation is set, it also records the save in the VPN journey. Because
 * the prepared holder is shared, a state filled in by an earlier prepare step is reused and not
 * prepared again.
 */
package net.welvilin.vpn.ng.ui_model

import kotlin.jvm.internal.Ref
import net.welvilin.vpn.ng.diagnostics.JourneyOutcome
import net.welvilin.vpn.ng.diagnostics.JourneyReason
import net.welvilin.vpn.ng.diagnostics.JourneyStage
import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig
import net.welvilin.vpn.ng.tunnel.AutomaticRouteState

internal class ApplyConnectionSave(
    private val reconnect: Boolean,
    private val prepared: Ref.ObjectRef<AutomaticRouteState?>,
    private val trackPreparation: Boolean,
    private val view: UiModelAppView,
    private val snapshot: SerializableSnapshotConfig,
) {
    suspend operator fun invoke(): Pair<Boolean, String> {
        // Preparation runs only for a reconnect with an empty holder. A non-reconnect, or a holder
        // that is already filled, counts as success.
        val state = if (!reconnect || prepared.element != null) {
            true to ""
        } else {
            UiModelAppView.prepareRoute(trackPreparation, view, prepared, snapshot)
        }
        // A failed preparation is returned unchanged, so no save is attempted and no journey stage
        // starts.
        if (!state.first) return state
        if (trackPreparation) {
            view.app.vpnJourney.start(JourneyStage.VPN_CONFIG_SAVE)
        }
        // The journey result follows the save's first value: true completes the stage, and false
        // finishes it as a local storage failure.
        return view.saveSnapshot(snapshot, prepared.element).also { result ->
            if (trackPreparation) {
                if (result.first) {
                    view.app.vpnJourney.complete()
                } else {
                    view.app.vpnJourney.finish(JourneyOutcome.FAILED, JourneyReason.LOCAL_STORAGE_FAILURE)
                }
            }
        }
    }
}
