/*
 * Carries the fields of a problem report and is marked for kotlinx.serialization, so it can be
 * encoded and decoded as one object.
 */
package net.welvilin.vpn.ng.serializable

import kotlinx.serialization.Serializable

/**
 * username has no default and must always be passed, even as null, while logs and packetDump may
 * be left out and then are null.
 */
@Serializable
data class SerializableProblemReportRequest (
    val title: String,
    val description: String,
    val username: String?,
    val androidVersion: String,
    val appVersionName: String,
    val appVersionCode: Int,
    val deviceModel: String,
    val deviceManufacturer: String,
    val logs: String? = null,
    val packetDump: ByteArray? = null,
)
