/*
 * Serializable holder of consent, cohort, a duplicate-free milestone set and events, all
 * defaulting to null or empty.
 */
package net.welvilin.vpn.ng.diagnostics

import kotlinx.serialization.Serializable

@Serializable
data class JourneyQueue(
    val consent: Boolean? = null,
    val cohort: String? = null,
    val milestones: Set<JourneyMilestone> = emptySet(),
    val events: List<JourneyEvent> = emptyList(),
)
