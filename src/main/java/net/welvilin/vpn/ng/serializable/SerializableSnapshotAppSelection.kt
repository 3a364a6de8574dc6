/*
 * Serializable record holding an appId string with its isEnabled flag.
 */
package net.welvilin.vpn.ng.serializable

import kotlinx.serialization.Serializable

@Serializable
data class SerializableSnapshotAppSelection(
    val appId: String, val isEnabled: Boolean
)
