/*
 * Restores a view's keep-screen-on flag to the value captured before the effect, once Compose
 * disposes the effect.
 */
package net.welvilin.vpn.ng.ui.main.dashboard

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

class KeepScreenOnDisposable(
    private val view: View,
    private val wasKeepingScreenOn: Boolean,
) : DisposableEffectResult {
    override fun dispose() {
        this.view.keepScreenOn = this.wasKeepingScreenOn
    }
}
