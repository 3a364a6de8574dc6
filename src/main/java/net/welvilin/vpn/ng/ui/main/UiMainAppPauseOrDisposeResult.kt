package net.welvilin.vpn.ng.ui.main

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

import kotlinx.coroutines.Job

/**
 * Cancels the refresh job when the lifecycle pauses or the effect is disposed.
 */
class UiMainAppPauseOrDisposeResult(private val scope: LifecycleResumePauseEffectScope, private val refresh: Job) : LifecyclePauseOrDisposeEffectResult {
    /**
     * This runs on pause and on dispose. Cancelling a job that is already finished or cancelled
     * has no effect, so repeated calls do no harm.
     */
    override fun runPauseOrOnDisposeEffect() {
        refresh.cancel()
    }
}
