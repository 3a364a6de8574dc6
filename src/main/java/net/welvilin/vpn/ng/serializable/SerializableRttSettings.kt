/*
 * Stores RTT test tuning values as pretty-printed JSON in the app's private files directory and
 * reads them back. Both loadFromFile and saveToFile move onto the IO dispatcher and share the
 * companion's single Json instance. Loading falls back to default settings when the file is
 * missing or cannot be read. Saving writes the whole object and then signals the application to
 * back up its configuration.
 */
package net.welvilin.vpn.ng.serializable

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import net.welvilin.vpn.ng.MainApplication
import net.welvilin.vpn.ng.singleton.SingletonApplicationContext
import net.welvilin.vpn.ng.singleton.SingletonLogger
import java.io.File
import java.io.IOException

/**
 * Every field has a default, so a JSON file that omits a key still decodes and that key takes the
 * value shown here.
 */
@Serializable
data class SerializableRttSettings(
    val maxRttTestCycles: Int = 2,
    val maxServerSyncCount: Int = 3,
    val maxConcurrentPings: Int = 3,
    val rttCheckIntervalSeconds: Long = 3L,
    val screenOffWaitSeconds: Long = 5L,
    val serviceRunningWaitSeconds: Long =3L,
    val rttProtocol: Int = 0,
) {

    companion object {
        private const val FILENAME = "welvilin-rtt_settings.json"
        /**
         * ignoreUnknownKeys lets a file with keys this class lacks still decode, and
         * encodeDefaults writes every field even when it equals its default.
         */
        internal val json = Json {
            prettyPrint = true
            ignoreUnknownKeys = true
            encodeDefaults = true
        }
        private val logger: SingletonLogger by lazy { SingletonLogger.getInstance() }

        // Helper function to load RTT settings
        // If the file doesn't exist or an error occurs, returns default values
        suspend fun loadFromFile(context: Context): SerializableRttSettings {
            return withContext(Dispatchers.IO) {
                val file = File(context.filesDir, FILENAME)
                try {
                    if (file.exists()) {
                        val jsonString = file.readText()
                        // A file holding only {"maxConcurrentPings": 5} yields 5 for that field
                        // and the defaults, such as 2 test cycles, for the rest.
                        json.decodeFromString<SerializableRttSettings>(jsonString)
                    } else {
                        logger.d("rtt_settings", "RTT settings file not found, returning default.")
                        SerializableRttSettings() // Return default settings when file doesn't exist
                    }
                } catch (e: Exception) {
                    // Any read or decode failure ends here, so callers always get a settings
                    // object and never an exception.
                    logger.e("rtt_settings", "MUDEXP_00113: Failed to load RTT settings from $FILENAME: ${e.message}", e)
                    SerializableRttSettings() // Return default settings on error
                }
            }
        }

        // Helper function to save RTT settings to a file
        suspend fun saveToFile(context: Context, settings: SerializableRttSettings) {
            withContext(Dispatchers.IO) {
                val file = File(context.filesDir, FILENAME)
                try {
                    file.writeText(json.encodeToString(SerializableRttSettings.serializer(), settings))
                    logger.d("rtt_settings", "Successfully saved RTT settings to $FILENAME")
                    
                    // After successful saving, signal the application to back up the configuration
                    val singletonContext = SingletonApplicationContext.getContext() as MainApplication
                    // This runs only after writeText returned without throwing, so a failed write
                    // sends no backup signal.
                    singletonContext.backupConfigSendSignal()
                    
                } catch (e: IOException) {
                    // The IOException is logged and then passed on to the caller.
                    logger.e("rtt_settings", "MUDEXP_00114: Failed to save RTT settings to $FILENAME due to IOException: ${e.message}", e)
                    throw e // Rethrow to the caller
                } catch (e: Exception) {
                    // Any other failure is logged but not rethrown.
                    logger.e("rtt_settings", "MUDEXP_00115: Failed to save RTT settings to $FILENAME: ${e.message}", e)
                }
            }
        }
    }
}
