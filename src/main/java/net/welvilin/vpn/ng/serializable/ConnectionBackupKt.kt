/*
 * Validates a ConnectionBackup and writes it as two JSON files through the caller's write
 * callback, holding the SerializableSnapshot lock throughout. Settings are written before
 * snapshots. If any write throws, every file already attempted is restored from bytes read
 * beforehand, or deleted if it did not exist, and the original error is rethrown.
 */
package net.welvilin.vpn.ng.serializable

import java.io.File
import kotlinx.serialization.json.Json

fun restoreConnectionBackup(
    directory: File,
    payload: ConnectionBackup,
    write: (File, ByteArray) -> Unit,
) {
    synchronized(SerializableSnapshot) {
        // Snapshot ids must be unique; a duplicate fails with IllegalArgumentException before any
        // file is touched.
        require(payload.snapshot.snapshots.map { it.id }.distinct().size == payload.snapshot.snapshots.size)
        // A non-null activeSnapshotId must name one of the snapshots.
        require(
            payload.snapshot.activeSnapshotId == null ||
                payload.snapshot.snapshots.any { it.id == payload.snapshot.activeSnapshotId }
        )
        val rttSettings = payload.rttSettings
        // rttProtocol must be 0, 1 or 2, and ping concurrency and check interval must be positive,
        // while the counts and waits checked next may be zero.
        require(
            rttSettings.rttProtocol in 0 until 3 &&
                rttSettings.maxConcurrentPings > 0 &&
                rttSettings.rttCheckIntervalSeconds > 0L
        )
        require(
            rttSettings.maxRttTestCycles >= 0 &&
                rttSettings.maxServerSyncCount >= 0 &&
                rttSettings.screenOffWaitSeconds >= 0L &&
                rttSettings.serviceRunningWaitSeconds >= 0L
        )
        val serializer = Json { encodeDefaults = true }
        val rttFile = File(directory, "welvilin-rtt_settings.json")
        val snapshotFile = File(directory, "welvilin-snapshots.json")
        // The linked map fixes the write order, settings file first.
        val encodedFiles = linkedMapOf(
            rttFile to serializer
                .encodeToString(SerializableRttSettings.serializer(), payload.rttSettings)
                .toByteArray(Charsets.UTF_8),
            snapshotFile to LocalSnapshotStorage.encode(payload.snapshot),
        )
        // Old contents are read before any write so rollback can restore them; null marks a file
        // that did not exist.
        val previousFiles = encodedFiles.keys.associateWith { file ->
            if (file.exists()) file.readBytes() else null
        }
        val writtenFiles = mutableListOf<File>()
        try {
            encodedFiles.forEach { (file, bytes) ->
                writtenFiles += file
                write(file, bytes)
            }
        } catch (error: Exception) {
            // Restore the previous contents of every file touched so far, newest first.
            writtenFiles.asReversed().forEach { file ->
                try {
                    val previous = previousFiles.getValue(file)
                    if (previous == null) {
                        check(!file.exists() || file.delete()) { "Cannot roll back backup" }
                    } else {
                        write(file, previous)
                    }
                } catch (rollbackError: Exception) {
                    // Rollback failures are attached to the original error rather than replacing
                    // it.
                    error.addSuppressed(rollbackError)
                }
            }
            throw error
        }
    }
}
