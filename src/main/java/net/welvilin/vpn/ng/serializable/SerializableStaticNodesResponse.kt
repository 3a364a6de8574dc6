/*
 * Holds a static nodes response (status code, optional error, node list) and stores it as JSON in
 * the app's private file storage. Saving encodes with the shared Json instance and replaces the
 * single file; loading checks the file list, reads the whole file and decodes it. Both get the
 * Context at call time and, instead of throwing, log and return false or null.
 */
package net.welvilin.vpn.ng.serializable

import android.content.Context
import java.io.FileNotFoundException
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import net.welvilin.vpn.ng.singleton.SingletonApplicationContext
import net.welvilin.vpn.ng.singleton.SingletonLogger

@Serializable
data class SerializableStaticNodesResponse(
    val status: Int,
    val error: String? = null,
    val staticnodes: List<SerializableStaticNodeItem> = emptyList()
) {
    companion object {
        private val logger = SingletonLogger.getInstance()
        private val json = Json { 
            prettyPrint = true
            // Extra keys in a stored file are skipped instead of failing the decode.
            ignoreUnknownKeys = true
        }
        private const val STATIC_NODES_FILENAME = "welvilin-static_nodes.json"

        /**
         * Save static nodes data to a file
         */
        fun saveToFile(response: SerializableStaticNodesResponse): Boolean {
            return try {
                val context = SingletonApplicationContext.getContext()
                val jsonString = json.encodeToString(response)
                
                // MODE_PRIVATE replaces any earlier content, so only the latest response is kept.
                context.openFileOutput(STATIC_NODES_FILENAME, Context.MODE_PRIVATE).use { outputStream ->
                    outputStream.write(jsonString.toByteArray())
                }
                
                logger.i("static_nodes", "Successfully saved static nodes data to file: $STATIC_NODES_FILENAME")
                true
            } catch (e: Exception) {
                logger.e("static_nodes", "MUDEXP_00116: Error saving static nodes data to file: $e", e)
                false
            }
        }

        /**
         * Load static nodes data from a file
         */
        fun loadFromFile(): SerializableStaticNodesResponse? {
            return try {
                val context = SingletonApplicationContext.getContext()
                val files = context.fileList()
                
                // Handles the usual missing-file case without going through the exception path.
                if (!files.contains(STATIC_NODES_FILENAME)) {
                    logger.d("static_nodes", "MUDEXP_00117: Static nodes file not found: $STATIC_NODES_FILENAME")
                    return null
                }
                
                val jsonString = context.openFileInput(STATIC_NODES_FILENAME).bufferedReader().use { reader ->
                    reader.readText()
                }
                
                val result = json.decodeFromString<SerializableStaticNodesResponse>(jsonString)
                logger.i("static_nodes", "Successfully read static nodes data from file: $STATIC_NODES_FILENAME")
                result
                
            } catch (e: FileNotFoundException) {
                logger.w("static_nodes", "MUDEXP_00118: Static nodes file not found when trying to read: $STATIC_NODES_FILENAME")
                null
            } catch (e: Exception) {
                logger.e("static_nodes", "MUDEXP_00119: Error reading static nodes data from file: $e", e)
                null
            }
        }
    }
}
