/*
 * Stores one user-info record (status, optional user, error, info) as JSON in the app files
 * directory through Android's AtomicFile, so a save either fully replaces the previous contents or
 * leaves them unchanged. Loading, saving and deleting each hold AccountSession.guard, so they run
 * one at a time with respect to each other and to any other code locking that object. Loading
 * returns null when there is no data or when reading or parsing fails. Saving and deleting report
 * success as a Boolean and log failures instead of throwing.
 */
package net.welvilin.vpn.ng.serializable

import android.util.AtomicFile
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import net.welvilin.vpn.ng.network.AccountSession
import net.welvilin.vpn.ng.singleton.SingletonAppConfig
import net.welvilin.vpn.ng.singleton.SingletonLogger
import java.io.File
import java.io.IOException

/**
 * Although the actual server may return more datapoints about the user there is no need to parse them.
 */
@Serializable
data class SerializableUserInfo(
    val status: Int = 0,
    val user: SerializableUserInfoUser? = SerializableUserInfoUser(),
    val error: String? = null,
    val info: String? = null
) {

    companion object {

        private val logger = SingletonLogger.getInstance()
        private val appConfig = SingletonAppConfig.getInstance()

        private const val FILE_NAME = "welvilin-userinfo.json"

        fun loadFromFile(): SerializableUserInfo? {
            synchronized(AccountSession.guard) {
                try {
                    val file = File(appConfig.filesDir, FILE_NAME)

                    // The ".bak" file counts as data because AtomicFile's openRead restores it
                    // when an earlier write was interrupted. The file is reported missing only
                    // when neither exists.
                    if (!file.exists() && !File(file.path + ".bak").exists()) {
                        logger.d("user_info", "User info data file not found")
                        return null
                    }

                    val atomicFile = AtomicFile(file)
                    val content = atomicFile.openRead().bufferedReader().use { it.readText() }

                    // Unknown keys are skipped, so a file holding fields this class does not
                    // declare still decodes.
                    val json = Json { ignoreUnknownKeys = true; isLenient = true }
                    return json.decodeFromString<SerializableUserInfo>(content)

                } catch (e: IOException) {
                    logger.e("user_info", "MUDEXP_00302: Failed to read user info data from file: ${e.message}", e)
                } catch (e: SerializationException) {
                    logger.e("user_info", "MUDEXP_00303: Failed to parse user info data: ${e.message}", e)
                } catch (e: Exception) {
                    logger.e("user_info", "MUDEXP_00304: Unexpected error when reading user info data: ${e.message}", e)
                }
            }
            // This is reached only after one of the catches, because every successful path returns
            // inside the lock.
            return null
        }

        fun deleteFile(): Boolean {
            synchronized(AccountSession.guard) {
                try {
                    val file = File(appConfig.filesDir, FILE_NAME)
                    val atomicFile = AtomicFile(file)
                    // The result is read back from the disk rather than taken from delete(). True
                    // means no base, ".bak" or ".new" file remains.
                    atomicFile.delete()

                    // Check the file and its backup and temporary artifacts
                    return !file.exists() &&
                            !File(file.path + ".bak").exists() &&
                            !File(file.path + ".new").exists()
                } catch (e: Exception) {
                    logger.e("user_info", "MUDEXP_00305: Failed to delete welvilin-userinfo.json: ${e.message}", e)
                    return false
                }
            }
        }
    }

    fun saveToFile() : Boolean {
        synchronized(AccountSession.guard) {
            return try {
                val file = File(appConfig.filesDir, FILE_NAME)
                val atomicFile = AtomicFile(file)

                // With encodeDefaults, fields still at their defaults, such as status 0 or a null
                // error, are written out too.
                val json = Json { encodeDefaults = true }
                val data = json.encodeToString(this)
                    .toByteArray(Charsets.UTF_8)

                val stream = atomicFile.startWrite()
                try {
                    stream.write(data)
                    atomicFile.finishWrite(stream)
                } catch (e: Exception) {
                    // failWrite discards the partial new data and keeps the old file. The rethrow
                    // sends control to the outer catch, which logs and returns false.
                    atomicFile.failWrite(stream)
                    throw e
                }
                true
            } catch (e: Exception) {
                logger.e("user_info", "MUDEXP_00354: Could not save account response", e)
                false
            }
        }
    }
}
