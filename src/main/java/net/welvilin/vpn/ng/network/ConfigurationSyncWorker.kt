package net.welvilin.vpn.ng.network

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Uploads the pending configuration or backup named by the "kind" input.
 */
class ConfigurationSyncWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result =
        ConfigurationUploadWorkflow(ConfigurationUploadOperations(applicationContext))
            .run(inputData.getString("kind").orEmpty())
}
