/*
 * Holds a destination hints response and stores it as pretty-printed JSON in the app's private
 * files directory, using kotlinx.serialization. saveToFile encodes a response and overwrites the
 * file, and loadFromFile reads and decodes it back. Both get their Context from
 * SingletonApplicationContext and share one Json configuration. Neither method throws: each logs
 * the outcome and signals failure with false or null.
 */
package net.welvilin.vpn.ng.serializable

import android.content.Context

import java.io.FileNotFoundException

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

import net.welvilin.vpn.ng.singleton.SingletonApplicationContext
import net.welvilin.vpn.ng.singleton.SingletonLogger

@Serializable
data class SerializableDestinationHintsResponse(
    val status: Int,
    val error: String? = null,
    @SerialName("destination_hints") val destinationHints: List<SerializableDestinationHint> = emptyList(),
) {
    companion object {
        private const val DESTINATION_HINTS_FILENAME = "welvilin-destination_hints.json"
        private val logger = SingletonLogger.getInstance()
        private val json = Json {
            prettyPrint = true
            // Keys in the stored JSON that this class lacks are skipped instead of failing the
            // decode.
            ignoreUnknownKeys = true
        }

        fun saveToFile(response: SerializableDestinationHintsResponse): Boolean {
            return try {
                val context = SingletonApplicationContext.getContext()
                val serialized = json.encodeToString(SerializableDestinationHintsResponse.serializer(), response)
                // MODE_PRIVATE replaces any earlier file rather than appending, so the file holds
                // only the latest response.
                context.openFileOutput(DESTINATION_HINTS_FILENAME, Context.MODE_PRIVATE).use {
                    it.write(serialized.toByteArray())
                }
                logger.i("static_nodes", "Successfully saved destination hints data to file: $DESTINATION_HINTS_FILENAME")
                true
            } catch (e: Exception) {
                logger.e("static_nodes", "MUDEXP_00109: Error saving destination hints data to file: $e", e)
                false
            }
        }

        fun loadFromFile(): SerializableDestinationHintsResponse? {
            return try {
                val context = SingletonApplicationContext.getContext()
                // Returns null early when the file is absent, without opening it.
                if (!context.fileList().contains(DESTINATION_HINTS_FILENAME)) {
                    logger.w("static_nodes", "MUDEXP_00110: Destination hints file not found: $DESTINATION_HINTS_FILENAME")
                    return null
                }
                val serialized = context.openFileInput(DESTINATION_HINTS_FILENAME).bufferedReader().use { it.readText() }
                val response = json.decodeFromString(SerializableDestinationHintsResponse.serializer(), serialized)
                logger.i("static_nodes", "Successfully read destination hints data from file: $DESTINATION_HINTS_FILENAME")
                response
            } catch (e: FileNotFoundException) {
                logger.w("static_nodes", "MUDEXP_00111: Destination hints file not found when trying to read: $DESTINATION_HINTS_FILENAME")
                null
            } catch (e: Exception) {
                logger.e("static_nodes", "MUDEXP_00112: Error reading destination hints data from file: $e", e)
                null
            }
        }
    }
}
