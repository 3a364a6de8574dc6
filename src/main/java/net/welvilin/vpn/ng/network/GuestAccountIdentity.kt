/*
 * Guest user fields decoded from responses, with defaults for absent keys.
 */
package net.welvilin.vpn.ng.network

import kotlinx.serialization.Serializable

@Serializable
data class GuestAccountIdentity(
    val uid: Int = 0,
    val username: String = "",
    val guest: Boolean = false
)
