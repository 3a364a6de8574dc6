/*
 * Tracks, per kind, that an upload is owed and schedules WorkManager jobs to send it. markPending
 * marks the stored state and enqueues a job, resume re-enqueues config and backup while pending()
 * returns non-null, and cancelForSignOut drops all such jobs. Jobs wait for a network, start after
 * ten seconds and back off exponentially from fifteen.
 */
package net.welvilin.vpn.ng.network

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.io.IOException
import java.util.concurrent.TimeUnit

object ConfigurationSync {
    /**
     * Guarded by the synchronized pending, so concurrent callers share one instance per kind.
     */
    private val uploads = mutableMapOf<String, PendingUpload>()

    @Synchronized
    internal fun pending(context: Context, kind: String): PendingUpload =
        uploads.getOrPut(kind) {
            // The kind is the preference key, so each kind keeps its own stored snapshot.
            val prefs = context.getSharedPreferences("pending_configuration_uploads", Context.MODE_PRIVATE)
            PendingUpload(
                read = { prefs.getString(kind, null) },
                write = { snapshot ->
                    if (!prefs.edit().putString(kind, snapshot).commit()) {
                        // commit writes synchronously and reports failure, which becomes an
                        // IOException for the caller of write.
                        throw IOException("Could not persist pending upload")
                    }
                },
            )
        }

    fun markPending(context: Context, kind: String) {
        pending(context, kind).mark()
        enqueue(context, kind)
    }

    /**
     * Only config and backup are checked here; other kinds are not resumed.
     */
    fun resume(context: Context) = listOf("config", "backup").forEach { kind ->
        if (pending(context, kind).pending() != null) enqueue(context, kind)
    }

    fun cancelForSignOut(context: Context) {
        // Cancels jobs of every kind, since all share this tag; stored pending snapshots are left
        // in place.
        WorkManager.getInstance(context).cancelAllWorkByTag("welvilin-account-upload")
    }

    private fun enqueue(context: Context, kind: String) {
        val request = OneTimeWorkRequestBuilder<ConfigurationSyncWorker>()
            .setInputData(workDataOf("kind" to kind))
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .setInitialDelay(10, TimeUnit.SECONDS)
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                15,
                TimeUnit.SECONDS,
            )
            .addTag("welvilin-account-upload")
            .build()
        // One unique chain per kind: APPEND_OR_REPLACE queues after existing work, or replaces a
        // failed or cancelled chain.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "welvilin-upload-$kind",
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            request,
        )
    }
}
