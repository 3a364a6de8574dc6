/*
 * Decodes a status code with optional msg and pathes, each null when absent.
 */
package net.welvilin.vpn.ng.singleton

import kotlinx.serialization.Serializable

@Serializable
data class ShortestPathResponse(
    val status: Int,
    val msg: String? = null,
    val pathes: List<ShortestPathEntry>? = null
)
