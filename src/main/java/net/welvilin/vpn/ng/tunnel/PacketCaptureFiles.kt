/*
 * Deletes the capture recording by moving it into a temporary backup in the cache directory, so
 * that one deletion can be undone. deletionToken returns that backup. undo and discardDeleted act
 * only while the caller's token still matches the current backup.
 */
package net.welvilin.vpn.ng.tunnel

import java.io.File
import java.io.IOException

internal class PacketCaptureFiles(
    private val recording: File,
    private val cache: File,
) {
    private var deleted: File? = null

    fun delete(expected: PacketCaptureFile): Boolean {
        // The file is kept if its size or timestamp differs from what the caller saw, so a
        // recording changed since then is never removed.
        if (!recording.isFile ||
            recording.length() != expected.bytes ||
            recording.lastModified() != expected.modifiedAt) return false
        // Only one backup is held, so any earlier deletion becomes permanent here.
        discardDeleted()
        cache.mkdirs()
        val backup = try {
            File.createTempFile("deleted-packets-", ".pcap", cache)
        } catch (e: IOException) {
            return false
        }
        if (recording.renameTo(backup)) {
            deleted = backup
            return true
        }
        backup.delete()
        return false
    }

    fun deletionToken(): File? = deleted

    fun undo(expected: File? = deleted): Boolean {
        if (deleted != expected) return false
        val backup = deleted ?: return false
        if (recording.exists() || !backup.renameTo(recording)) return false
        deleted = null
        return true
    }

    fun discardDeleted(expected: File? = deleted) {
        expected?.delete()
        if (deleted == expected) deleted = null
    }
}
