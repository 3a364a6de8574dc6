/*
 * Describes one static node record read from or written to JSON through kotlinx.serialization.
 */
package net.welvilin.vpn.ng.serializable

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only commercial_node and private_ip are renamed; every other JSON key is the property name
 * itself.
 */
@Serializable
data class SerializableStaticNodeItem(
    @SerialName("commercial_node") val commercialNode: Int,
    val hostname: String,
    val ip: String,
    val location: String,
    @SerialName("private_ip") val privateIP: String,
    val sid: Int,
)
