/*
 * Kotlinx-serializable record for one path, holding its cost, path strings and expected rttavg and
 * rttstd.
 */
package net.welvilin.vpn.ng.singleton

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields without defaults are required on decode, and both pathSid indices become -1 when absent.
 */
@Serializable
data class ShortestPathEntry(
    val cost: Double,
    val path: String,
    @SerialName("path_sids")
    val pathSids: String,
    val pathSidPrimary: Int = -1,
    val pathSidSecondary: Int = -1,
    @SerialName("expected_rttavg")
    val expectedRttavg: Double,
    @SerialName("expected_rttstd")
    val expectedRttstd: Double
)
