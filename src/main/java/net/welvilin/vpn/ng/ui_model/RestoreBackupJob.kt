/*
 * Restores a connection backup into the app files directory, then reloads the view state and
 * notifies dependencies.
 */
package net.welvilin.vpn.ng.ui_model

import android.content.Context
import android.util.AtomicFile
import net.welvilin.vpn.ng.serializable.ConnectionBackup
import net.welvilin.vpn.ng.serializable.restoreConnectionBackup

internal class RestoreBackupJob(
    private val context: Context,
    private val payload: ConnectionBackup,
    private val view: UiModelAppView,
) {
    suspend operator fun invoke() {
        restoreConnectionBackup(context.filesDir, payload) { configFile, bytes ->
            val atomicFile = AtomicFile(configFile)
            val stream = atomicFile.startWrite()
            try {
                stream.write(bytes)
                atomicFile.finishWrite(stream)
            } catch (error: Exception) {
                atomicFile.failWrite(stream)
                throw error
            }
        }
        view._rttSettings.value = payload.rttSettings
        // The joins make RTT settings and snapshots finish loading before candidate and change
        // state are cleared.
        view.initializeRttSettings().join()
        view.loadSnapshots().join()
        view._candidateSnapshot.value = null
        view.originalCandidate = null
        view._connectionChange.value = null
        view.dependencies.configChanged(view.app)
        view.dependencies.backupChanged(view.app)
    }
}
