/*
 * Error response body whose status and msg must both be present when decoded.
 */
package net.welvilin.vpn.ng.serializable

import kotlinx.serialization.Serializable

@Serializable
data class SerializableProblemReportErrorResponse(
    val status: Int,
    val msg: String,
)
