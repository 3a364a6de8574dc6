/*
 * Holds one diagnostic event record, serializable with kotlinx.serialization, with property names
 * used as the encoded field names.
 */
package net.welvilin.vpn.ng.diagnostics

import kotlinx.serialization.Serializable

/**
 * The last three fields default to null, so decoding input that lacks those keys still succeeds.
 */
@Serializable
data class JourneyEvent(
    val id: String,
    val attempt: String,
    val stage: JourneyStage,
    val outcome: JourneyOutcome,
    val reason: JourneyReason,
    val elapsed_ms: Long,
    val occurred_at: Long,
    val cohort_day: String,
    val version: String,
    val android_sdk: Int,
    val network: JourneyNetwork,
    val onboarding: Boolean,
    val milestone: JourneyMilestone? = null,
    val http_status: Int? = null,
    val service_status: Int? = null
)
