/*
 * Writes a connection backup under the app's files directory through an atomic writer. It then
 * reloads RTT settings and snapshots, clears pending edits, and signals config sync and backup.
 */
package net.welvilin.vpn.ng.ui_model

import android.content.Context
import android.util.AtomicFile

import net.welvilin.vpn.ng.serializable.ConnectionBackup
import net.welvilin.vpn.ng.serializable.restoreConnectionBackup

suspend fun restoreBackup(context: Context, payload: ConnectionBackup, view: UiModelAppView) {
    restoreConnectionBackup(context.filesDir, payload) { file, bytes ->
        val atomicFile = AtomicFile(file)
        val out = atomicFile.startWrite()
        try {
            out.write(bytes)
            atomicFile.finishWrite(out)
        } catch (e: Exception) {
            // failWrite drops the partial file so the old contents stay intact, and rethrowing
            // aborts the restore.
            atomicFile.failWrite(out)
            throw e
        }
    }

    view._rttSettings.value = payload.rttSettings
    // Joining here makes snapshots load only after the RTT settings are initialized.
    view.initializeRttSettings().join()
    view.loadSnapshots().join()

    view._candidateSnapshot.value = null
    view.originalCandidate = null
    view._connectionChange.value = null

    view.app.confSyncSendSignal()
    view.app.backupConfigSendSignal()
}
