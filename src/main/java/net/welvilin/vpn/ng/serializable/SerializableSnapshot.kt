/*
 * Persists the snapshot configs and the active id as one JSON file in the app's files directory,
 * and picks the active config from them. Loading reads through AtomicFile and decodes with
 * LocalSnapshotStorage. When the decoder flags old content, loading rewrites the file before
 * returning. Saving writes through the same helper, then signals the application. Both entry
 * points are synchronized on the companion, so loads and saves in one process never interleave.
 * Load failures fall back to an empty snapshot instead of throwing.
 */
package net.welvilin.vpn.ng.serializable

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.jvm.Synchronized
import kotlin.jvm.Throws
import kotlin.text.Charsets
import kotlinx.serialization.Serializable
import net.welvilin.vpn.ng.MainApplication
import net.welvilin.vpn.ng.singleton.SingletonLogger

@Serializable
data class SerializableSnapshot(
  val snapshots: List<SerializableSnapshotConfig> = emptyList(),
  val activeSnapshotId: String? = null
) {
  /**
   * Find the active config, or the first one if no active id is set
   */
  fun activeConfig(): SerializableSnapshotConfig? {
    // With no id set, the first config wins; an id that matches no entry gives null, not the first
    // entry.
    return if (activeSnapshotId == null) {
      snapshots.firstOrNull()
    } else {
      snapshots.find { it.id == activeSnapshotId }
    }
  }

  companion object {
    private val logger by lazy { SingletonLogger.getInstance() }

    @Throws(IOException::class)
    private fun writeSnapshot(file: AtomicFile, snapshot: SerializableSnapshot) {
      var out: FileOutputStream? = null
      try {
        val bytes = LocalSnapshotStorage.encode(snapshot)
        out = file.startWrite()
        out.write(bytes)
        file.finishWrite(out)
      } catch (e: Exception) {
        // Discards the partly written new file so the earlier contents stay in place, then
        // rethrows for the caller to log.
        file.failWrite(out)
        throw e
      }
    }

    /**
     * Load snapshot settings from file with automatic migration on disk.
     *
     * @param context Application context
     * @return Snapshot settings from file or default empty snapshot
     */
    @Synchronized
    fun loadFromFile(context: Context): SerializableSnapshot {
      val settingsFile = File(context.filesDir, "welvilin-snapshots.json")

      return try {
        // Also proceeds when only the backup exists, because AtomicFile's openRead restores that
        // backup after an interrupted write.
        if (settingsFile.exists() || File(settingsFile.path + ".bak").exists()) {
          val atomic = AtomicFile(settingsFile)
          val content =
              atomic.openRead().bufferedReader(Charsets.UTF_8).use { reader -> reader.readText() }

          val decoded =
              try {
                LocalSnapshotStorage.decode(content)
              } catch (e: Exception) {
                logger.e("snapshots", "MUDEXP_00131: Failed to decode connection settings: ${e.message}", e)
                // This return leaves loadFromFile itself, so undecodable content yields an empty
                // snapshot and no rewrite is attempted.
                return SerializableSnapshot()
              }

          val snapshot = decoded.snapshot
          if (decoded.needsMigration) {
            try {
              // A failed rewrite is only logged; the caller still gets the decoded snapshot, and
              // the file keeps its old form.
              writeSnapshot(atomic, snapshot)
            } catch (e: Exception) {
              logger.w("snapshots", "MUDEXP_00134: Failed to migrate connection settings: ${e.message}")
            }
          }

          snapshot
        } else {
          SerializableSnapshot()
        }
      } catch (e: IOException) {
        logger.e("snapshots", "MUDEXP_00132: Failed to read snapshots file: ${e.message}", e)
        SerializableSnapshot()
      } catch (e: Exception) {
        logger.e("snapshots", "MUDEXP_00133: Unexpected error loading snapshots from file: ${e.message}", e)
        SerializableSnapshot()
      }
    }

    /**
     * Save snapshot settings to file
     *
     * @param context Application context
     * @param snapshotData Snapshot settings to save
     * @return true if save successful, false otherwise
     */
    @Synchronized
    fun saveToFile(context: Context, snapshotData: SerializableSnapshot): Boolean {
      val settingsFile = File(context.filesDir, "welvilin-snapshots.json")
      val atomic = AtomicFile(settingsFile)

      return try {
        // The application is signalled only after the write has committed; if the signal throws,
        // the method returns false even though the file was already written.
        writeSnapshot(atomic, snapshotData)
        (context.applicationContext as MainApplication).backupConfigSendSignal()
        true
      } catch (e: Exception) {
        logger.e("snapshots", "MUDEXP_00134: Failed to save connection settings: ${e.message}", e)
        false
      }
    }
  }
}
