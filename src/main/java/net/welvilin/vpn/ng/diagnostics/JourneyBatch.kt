/*
 * Serializable upload payload that bundles journey events with a schema version and the uploading
 * network.
 */
package net.welvilin.vpn.ng.diagnostics

import kotlinx.serialization.Serializable

@Serializable
internal data class JourneyBatch(
    val schema: Int = 1,
    val events: List<JourneyEvent>,
    val upload_network: JourneyNetwork,
)
