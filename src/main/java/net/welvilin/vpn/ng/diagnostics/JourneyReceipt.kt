/*
 * Holds a list of accepted strings that kotlinx.serialization can encode and decode.
 */
package net.welvilin.vpn.ng.diagnostics

import kotlinx.serialization.Serializable

@Serializable
data class JourneyReceipt(val accepted: List<String>)
