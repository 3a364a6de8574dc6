package net.welvilin.vpn.ng.serializable

import android.util.AtomicFile
import java.io.File
import java.io.IOException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import net.welvilin.vpn.ng.network.AccountSession
import net.welvilin.vpn.ng.singleton.SingletonAppConfig
import net.welvilin.vpn.ng.singleton.SingletonLogger

/**
 * Serializable data class for sign-in response from Welvilin API.
 *
 * @property status The account status code
 * @property user The signed-in user's information
 * @property error Error code when status indicates an error (null if no error)
 * @property info Detailed error information (null if no error)
 * @property url URL for account-related actions (null if no action needed)
 */
@Serializable
data class SerializableSignIn(
    val status: Int = 0,
    val user: SerializableSignInUser? = SerializableSignInUser(),
    val error: String? = null,
    val info: String? = null,
    val url: String? = null
) {
    /**
     * Save this SerializableSignIn instance to welvilin-signin.json file
     * while holding the account session guard.
     *
     * @return true if save was successful, false otherwise
     */
    fun saveToFile(): Boolean = synchronized(AccountSession.guard) {
        try {
            val atomicFile = AtomicFile(File(appConfig.filesDir, FILE_NAME))
            // encodeDefaults keeps fields still at their defaults, such as status 0 or null error,
            // in the saved JSON.
            val jsonData = Json { encodeDefaults = true }.encodeToString(this)
            val outputStream = atomicFile.startWrite()
            try {
                // Kotlin's toByteArray encodes as UTF-8, matching readText on load.
                outputStream.write(jsonData.toByteArray())
                atomicFile.finishWrite(outputStream)
            } catch (e: Exception) {
                // failWrite discards the partial new file so the previous contents stay intact;
                // the rethrow sends the error to the outer catch, which logs it and returns false.
                atomicFile.failWrite(outputStream)
                throw e
            }
            true
        } catch (e: Exception) {
            logger.e("sign_in", "MUDEXP_00353: Could not save account response", e)
            false
        }
    }

    companion object {
        private const val FILE_NAME = "welvilin-signin.json"
        /**
         * Both singletons are resolved on first use rather than when the class loads.
         */
        private val logger by lazy { SingletonLogger.getInstance() }
        private val appConfig by lazy { SingletonAppConfig.getInstance() }

        /**
         * Load SerializableSignIn from welvilin-signin.json file
         * while holding the account session guard.
         *
         * @return SerializableSignIn instance if file exists and is valid, null otherwise.
         */
        fun loadFromFile(): SerializableSignIn? = synchronized(AccountSession.guard) {
            return try {
                val signInFile = File(appConfig.filesDir, FILE_NAME)
                // AtomicFile.openRead restores the .bak copy left by an interrupted write, so a
                // missing main file alone does not mean there is no data.
                if (!signInFile.exists() && !File(signInFile.path + ".bak").exists()) {
                    logger.d("sign_in", "Sign-in data file not found")
                    return null
                }

                val atomicFile = AtomicFile(signInFile)
                val content = atomicFile.openRead().bufferedReader().use { it.readText() }
                // Unknown keys and lenient syntax are tolerated, so extra fields in a stored
                // response do not make loading fail.
                Json { ignoreUnknownKeys = true; isLenient = true }
                    .decodeFromString<SerializableSignIn>(content)
            } catch (e: IOException) {
                logger.e("sign_in", "MUDEXP_00120: Failed to read sign-in data from file: ${e.message}", e)
                null
            } catch (e: SerializationException) {
                logger.e("sign_in", "MUDEXP_00121: Failed to parse sign-in data: ${e.message}", e)
                null
            } catch (e: Exception) {
                logger.e("sign_in", "MUDEXP_00122: Unexpected error when reading sign-in data: ${e.message}", e)
                null
            }
        }

        /**
         * Delete welvilin-signin.json file including .bak/.new leftovers
         * from AtomicFile's backup-and-rename strategy.
         *
         * @return true if file was deleted (or didn't exist), false on error
         */
        fun deleteFile(): Boolean = synchronized(AccountSession.guard) {
            return try {
                val file = File(appConfig.filesDir, FILE_NAME)
                AtomicFile(file).delete()
                // Verify main, .bak and .new files are all gone
                !file.exists()
                        && !File(file.path + ".bak").exists()
                        && !File(file.path + ".new").exists()
            } catch (e: Exception) {
                logger.e("sign_in", "MUDEXP_00123: Failed to delete welvilin-signin.json: ${e.message}", e)
                false
            }
        }
    }
}
