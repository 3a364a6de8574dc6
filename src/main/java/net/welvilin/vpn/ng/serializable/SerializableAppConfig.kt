/*
 * Stores a few user settings as pretty-printed JSON in the app's private files directory and reads
 * them back. The companion object holds the shared context, logger and Json instance, and each
 * file operation rebuilds the same path from them. Loading writes the defaults out when the file
 * is missing, but returns defaults without writing when reading or decoding fails. Extra keys in
 * stored JSON are ignored and absent ones take the constructor defaults.
 */
package net.welvilin.vpn.ng.serializable

import android.content.Context
import java.io.File
import java.io.IOException
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import net.welvilin.vpn.ng.singleton.SingletonApplicationContext
import net.welvilin.vpn.ng.singleton.SingletonLogger

@Serializable
data class SerializableAppConfig(
    var firewallBypassModeEnabled: Boolean = false,
    var firewallBypassRootDomain: String = "acmevpn.example", // The domain for bypass
    var loginRememberMe: Boolean = false,
    var backupConfMode: Boolean = false,
) {
    companion object {
        private const val CONFIG_FILENAME = "acmevpn-app_config.json"

        /**
         * Resolved when the companion is first initialized, so the application context singleton
         * must be ready before any member here is used.
         */
        private val appContext: Context = SingletonApplicationContext.getContext()
        private var logger = SingletonLogger.getInstance()
        private val json = Json {
            prettyPrint = true
            ignoreUnknownKeys = true
        }

        fun loadFromFile(): SerializableAppConfig {
            return try {
                val config = SerializableAppConfig()
                val file = File(appContext.filesDir, CONFIG_FILENAME)
                if (file.exists()) {
                    val text = file.readText()
                    // Shadows the outer default instance; only the decoded value is returned on
                    // this branch.
                    val config = json.decodeFromString<SerializableAppConfig>(text)
                    logger.i("app_config", "The app configuration loaded successfully")
                    config
                } else {
                    // Return defaults if file is missing
                    logger.i("app_config", "The app configuration file not found, using defaults")
                    // saveToFile catches its own IOException, so a failed write still returns the
                    // defaults.
                    saveToFile(
                        config = config,
                        reason = "app configuration file not found")
                    config
                }
            } catch (e: Exception) {
                 // The file is left untouched here, so the next load reads it again.
                 logger.e("app_config", "MUDEXP_00126: Failed to load app configuration: ${e.message}", e)
                 SerializableAppConfig() // Return defaults on error
            }
        }

        fun saveToFile(config: SerializableAppConfig, reason: String) {
            try {
                val file = File(appContext.filesDir, CONFIG_FILENAME)
                // writeText replaces the whole file contents.
                file.writeText(json.encodeToString(config))
                logger.i("app_config", "The app configuration saved successfully. (reason $reason)")
            } catch (e: IOException) {
                // Only IOException is caught; any other exception reaches the caller.
                logger.e("app_config", "MUDEXP_00127: Failed to save app configuration: ${e.message}", e)
            }
        }

        /**
         * Returns true when the file is absent afterwards, including when it never existed, and
         * false when deletion fails or throws.
         */
        fun deleteFile(): Boolean {
            return try {
                val file = File(appContext.filesDir, CONFIG_FILENAME)
                if (file.exists()) {
                    if (file.delete()) {
                        logger.i("app_config", "Successfully deleted $CONFIG_FILENAME")
                        true
                    } else {
                        logger.e("app_config", "MUDEXP_00128: Failed to delete $CONFIG_FILENAME", null)
                        false
                    }
                } else {
                     logger.i("app_config", "File not found for deletion: $CONFIG_FILENAME")
                     true
                }
            } catch (e: Exception) {
                logger.e("app_config", "MUDEXP_00129: Failed to delete $CONFIG_FILENAME: ${e.message}", e)
                false
            }
        }
    }
}
