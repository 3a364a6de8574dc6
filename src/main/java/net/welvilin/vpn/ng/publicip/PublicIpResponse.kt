/*
 * Models the public-IP lookup reply as decoded by kotlinx.serialization.
 */
package net.welvilin.vpn.ng.publicip

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only status and remote_addr are required; absent optional keys decode as null.
 */
@Serializable
data class PublicIpResponse(
    val status: Int,
    @SerialName("remote_addr") val address: String,
    val location: String? = null,
    @SerialName("is_welvilin") val isWelvilin: Boolean? = null,
    @SerialName("lookup_status") val lookupStatus: String? = null,
)
