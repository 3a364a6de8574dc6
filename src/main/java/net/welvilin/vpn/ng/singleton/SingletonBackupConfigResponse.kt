/*
 * Serializable reply with a numeric status; a missing error decodes as null.
 */
package net.welvilin.vpn.ng.singleton

import kotlinx.serialization.Serializable

@Serializable
data class SingletonBackupConfigResponse(
    val status: Int,
    val error: String? = null
)
