/*
 * Decides whether to show the Play in-app review prompt and launches it. `create` reads stored
 * counters from shared preferences into a `ReviewHistory` and gives them to `ReviewUsage`, with a
 * `save` callback that writes changes back to the same preferences. `requestIfEligible` checks
 * the install source, the activity's state, the caller's opportunity check and a reservation from
 * `ReviewUsage`, in that order. It then requests a review flow asynchronously and launches it only
 * if the activity can still show it when the result arrives. Runtime exceptions from the review
 * library never reach the caller.
 */
package net.welvilin.vpn.ng.review

import android.content.Context
import android.os.Build
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory

internal class InAppReview(
    val usage: ReviewUsage,
    private val manager: ReviewManager,
    private val installedFromPlay: () -> Boolean,
) {
    fun requestIfEligible(activity: ComponentActivity, isSafeOpportunity: () -> Boolean) {
        // This check runs both before the request and again in the completion listener, because
        // the activity may pause, lose focus or finish while the request is pending.
        fun canLaunch() =
            !activity.isFinishing &&
                !activity.isDestroyed &&
                activity.hasWindowFocus() &&
                activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
                isSafeOpportunity()

        // Because `||` short-circuits, `reserveRequest` is called only after the install source
        // and activity checks have passed.
        if (!installedFromPlay() || !canLaunch() || !usage.reserveRequest()) return
        try {
            // The listener runs after this method has returned, so `canLaunch` must be checked
            // again inside it.
            manager.requestReviewFlow().addOnCompleteListener { completedRequest ->
                if (!completedRequest.isSuccessful || !canLaunch()) return@addOnCompleteListener
                try {
                    manager.launchReviewFlow(activity, completedRequest.result)
                } catch (exception: RuntimeException) {
                    // A failed launch is ignored; the review prompt is optional.
                }
            }
        } catch (exception: RuntimeException) {
            // A throwing `requestReviewFlow` simply ends the attempt without propagating.
            return
        }
    }

    companion object {

        fun create(context: Context): InAppReview {
            val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            // The fallback is the current time, so on first run `firstUsedAt` is "now" and is
            // saved just below. Later runs read back that stored value.
            val firstUsedAt = preferences.getLong(KEY_FIRST_USED_AT, System.currentTimeMillis())
            if (!preferences.contains(KEY_FIRST_USED_AT)) {
                // This is written only once, so later calls never move the first-use time.
                preferences.edit().putLong(KEY_FIRST_USED_AT, firstUsedAt).apply()
            }
            val usage =
                ReviewUsage(
                    initialHistory =
                        ReviewHistory(
                            firstUsedAt = firstUsedAt,
                            sessions = preferences.getInt(KEY_SESSIONS, 0),
                            lastRequestedAt =
                                if (preferences.contains(KEY_LAST_REQUESTED_AT)) {
                                    // A `Long` preference has no null value, so `contains` tells
                                    // "never requested" (null) apart from a stored time.
                                    preferences.getLong(KEY_LAST_REQUESTED_AT, 0L)
                                } else null,
                            sessionsAtLastRequest = preferences.getInt(KEY_SESSIONS_AT_LAST_REQUEST, 0),
                        ),
                    save = { history ->
                        preferences
                            .edit()
                            .putInt(KEY_SESSIONS, history.sessions)
                            .putInt(KEY_SESSIONS_AT_LAST_REQUEST, history.sessionsAtLastRequest)
                            .also {
                                // `lastRequestedAt` is written only when it is non-null, so a null
                                // in `history` leaves any stored value in place.
                                history.lastRequestedAt?.let { requestedAt ->
                                    it.putLong(KEY_LAST_REQUESTED_AT, requestedAt)
                                }
                            }
                            .apply()
                    },
                    wallTime = System::currentTimeMillis,
                    elapsedTime = SystemClock::elapsedRealtime,
                )
            return InAppReview(
                usage = usage,
                manager = ReviewManagerFactory.create(context),
                installedFromPlay = {
                    try {
                        // API 30 and above use `getInstallSourceInfo`; older versions fall back to
                        // the deprecated `getInstallerPackageName`.
                        val source =
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                context.packageManager.getInstallSourceInfo(context.packageName)
                                    .installingPackageName
                            } else {
                                @Suppress("DEPRECATION")
                                context.packageManager.getInstallerPackageName(context.packageName)
                            }
                        // Only the Play Store installer counts. A null source, as with sideloaded
                        // installs, gives false.
                        source == "com.android.vending"
                    } catch (e: Exception) {
                        // Any lookup failure, such as `NameNotFoundException`, is treated as not
                        // installed from Play.
                        false
                    }
                },
            )
        }

        /**
         * Renaming this file or any key below makes existing installs start again with empty
         * history.
         */
        private const val PREFERENCES_NAME = "in_app_review"
        private const val KEY_FIRST_USED_AT = "first_used_at"
        private const val KEY_SESSIONS = "sessions"
        private const val KEY_LAST_REQUESTED_AT = "last_requested_at"
        private const val KEY_SESSIONS_AT_LAST_REQUEST = "sessions_at_last_request"
    }
}
