/*
 * Serializable node record whose defaults let decoding omit every field except location, which
 * toString returns on its own.
 */
package net.welvilin.vpn.ng.serializable

import kotlinx.serialization.Serializable

@Serializable
data class SerializableStaticNodeInfo(
    val location: String,
    val sid: Int = 0,
    val rttAvg: Float = 0.0f,
    val rttStddev: Float = 0.0f,
    val ip: String = "",
    val privateIP: String = ""
) {
    override fun toString(): String = location
}
