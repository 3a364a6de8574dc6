/*
 * Models a backup list reply: a status code, optional error text and optional backups.
 */
package net.welvilin.vpn.ng.serializable

import kotlinx.serialization.Serializable

@Serializable
data class SerializableBackupListResponse(
    val status: Int,
    val error: String? = null,
    val backups: List<SerializableBackupItem>? = null,
)
