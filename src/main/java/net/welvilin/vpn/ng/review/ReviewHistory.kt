/*
 * A snapshot of review counters and times, loaded from preferences and saved back to them.
 */
package net.welvilin.vpn.ng.review

internal data class ReviewHistory(
    val firstUsedAt: Long,
    val sessions: Int = 0,
    val lastRequestedAt: Long? = null,
    val sessionsAtLastRequest: Int = 0,
)
