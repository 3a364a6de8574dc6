/*
 * Holds one round-trip-time record decoded with kotlinx.serialization, mapping the JSON keys
 * rttcnt, rttavg and rttstd onto camel-case properties.
 */
package net.welvilin.vpn.ng.serializable

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding requires all four keys, because no property has a default value.
 */
@Serializable
data class SerializableRttInfo (
    val sid: Int,
    @SerialName("rttcnt")
    val rttCnt: Int,
    @SerialName("rttavg")
    val rttAvg: Float,
    @SerialName("rttstd")
    val rttStd: Float
)
