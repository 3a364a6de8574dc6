/*
 * Holds one backup entry that kotlinx.serialization encodes and decodes.
 */
package net.welvilin.vpn.ng.serializable

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Input may omit id and description; confVersion is read from the conf_version key.
 */
@Serializable
data class SerializableBackupItem(
    val id: String? = null,
    @SerialName("conf_version") val confVersion: Int,
    val createdAtEpoch: Long,
    val json: String,
    val description: String? = null,
)
