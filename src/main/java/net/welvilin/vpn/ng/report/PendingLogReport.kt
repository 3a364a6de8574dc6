/*
 * Serializable record pairing an optional username with pending log messages.
 */
package net.welvilin.vpn.ng.report

import kotlinx.serialization.Serializable

/**
 * Defaults let missing fields decode as null and an empty list.
 */
@Serializable
internal data class PendingLogReport(
   val username: String? = null,
   val messages: List<String> = emptyList()
)
