/*
 * Ties review requests to `MainActivity`'s resumed state. Each time the activity resumes, a new
 * block calls `requestIfEligible` with an opportunity check that also needs
 * `canRequestInAppReview`. Leaving RESUMED cancels that block.
 */
package net.welvilin.vpn.ng.review

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import net.welvilin.vpn.ng.MainActivity
import net.welvilin.vpn.ng.MainApplication
import net.welvilin.vpn.ng.ui.main.dashboard.getActivity

/**
 * While allowed, asks for an in-app review two seconds after the screen is resumed.
 */
@Composable
fun ReviewOpportunity(allowed: Boolean) {
    val activity = LocalContext.current.getActivity() as? MainActivity
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    LaunchedEffect(allowed, activity, lifecycle) {
        // Nothing runs unless `allowed` is true and the context resolves to `MainActivity`.
        // Changing `allowed`, the activity or the lifecycle restarts the effect.
        if (!allowed || activity == null) return@LaunchedEffect
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // Cleared once this resumed block ends, so a late review result is not launched.
            var active = true
            try {
                delay(2_000L)
                val inAppReview = (activity.application as MainApplication).inAppReview
                inAppReview.requestIfEligible(activity) {
                    active && activity.canRequestInAppReview
                }
                // Suspends until the lifecycle drops below RESUMED, which keeps `active` true
                // while the review request completes.
                awaitCancellation()
            } finally {
                active = false
            }
        }
    }
}
