/*
 * Registers a back action with the system back dispatcher and also records it in an optional
 * shared map keyed by lifecycle owner. An ancestor that provides the map can then run the current
 * screen's back action itself. The entry is removed when the handler leaves composition.
 */
package net.welvilin.vpn.ng.ui.main

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * Back callbacks registered by [UiMainBackHandler], keyed by lifecycle owner; null when none is provided.
 */
val LocalMainBackHandlers: ProvidableCompositionLocal<MutableMap<LifecycleOwner, () -> Unit>?> = staticCompositionLocalOf<MutableMap<LifecycleOwner, () -> Unit>?> {
    // With the null default, screens outside a provider get only the system BackHandler.
    null
}

@Composable
fun UiMainBackHandler(onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    val mainBackHandlers = LocalMainBackHandlers.current
    val owner = LocalLifecycleOwner.current
    // The stored callback reads the latest onBack, so a new lambda does not re-run the effect.
    val currentOnBack by rememberUpdatedState(onBack)
    // There is one entry per owner. A second handler under the same owner overwrites it, and
    // disposing either removes it.
    DisposableEffect(mainBackHandlers, owner) {
        mainBackHandlers?.apply {
            put(owner) { currentOnBack() }
        }
        onDispose {
            mainBackHandlers?.apply {
                remove(owner)
            }
        }
    }
}
