/*
 * Serializable outcome values: a STARTED marker plus success, failure and cancellation.
 */
package net.welvilin.vpn.ng.diagnostics

import kotlinx.serialization.Serializable

@Serializable
enum class JourneyOutcome {
    STARTED,
    SUCCESS,
    FAILED,
    CANCELLED,
}
