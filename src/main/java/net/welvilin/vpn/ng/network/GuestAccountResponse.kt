/*
 * Serializable guest account reply; each field defaults when absent from input.
 */
package net.welvilin.vpn.ng.network

import kotlinx.serialization.Serializable

@Serializable
data class GuestAccountResponse(
    val status: Int = 0,
    val user: GuestAccountIdentity? = null,
    val url: String? = null
)
