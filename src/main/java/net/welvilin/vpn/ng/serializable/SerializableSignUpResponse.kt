/*
 * Holds a status code plus optional error and info text; absent keys keep 0 or null.
 */
package net.welvilin.vpn.ng.serializable

import kotlinx.serialization.Serializable

@Serializable
data class SerializableSignUpResponse(
    val status: Int = 0,
    val error: String? = null,
    val info: String? = null
)
