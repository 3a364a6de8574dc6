/*
 * Rolls the connection back to an earlier snapshot: flags progress as restoring, stops the current
 * connection, persists the earlier list and id under the snapshot mutex on the IO dispatcher, then
 * reconnects. The returned pair holds success and a localized message.
 */
package net.welvilin.vpn.ng.ui_model

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig
import net.welvilin.vpn.ng.tunnel.AutomaticRouteState
import net.welvilin.vpn.ng.tunnel.ConnectionChangePhase
import net.welvilin.vpn.ng.tunnel.ConnectionChangeProgress

internal suspend fun UiModelAppView.restoreConnection(
    before: SerializableSnapshotConfig?,
    snapshot: SerializableSnapshotConfig?,
    beforeList: List<SerializableSnapshotConfig>,
    beforeRoute: AutomaticRouteState,
): Pair<Boolean, String> {
    _connectionProgress.value =
        ConnectionChangeProgress(ConnectionChangePhase.RESTORING)
    _connectionChange.value = null
    // stopConnection runs even when before is null, and either failure ends the restore here.
    if (!stopConnection() || before == null) {
        return false to app.getString(R.string.connection_restore_failed)
    }
    val restored = withContext(Dispatchers.IO) {
        snapshotMutex.withLock {
            // The previous route state is only kept if it still matches the restored snapshot.
            persistSnapshots(
                beforeList,
                before.id,
                beforeRoute.takeIf {
                    it.isReadyFor(before)
                },
            )
        }
    }
    // These are set even when the checks below then fail the restore.
    originalCandidate = before
    _candidateSnapshot.value = snapshot
    // Reconnecting waits until the live route state is ready for the restored snapshot.
    if (!restored || !automaticRouteState.value.isReadyFor(before)) {
        return false to app.getString(R.string.connection_restore_failed)
    }
    val result = connectAndAwait()
    return result.first to app.getString(
        if (result.first) {
        R.string.connection_restored
    } else {
        R.string.connection_restore_failed
    },
    )
}
