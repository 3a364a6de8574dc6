/*
 * Tracks one onboarding attempt under a random id. Creating it records STARTED for its stage, step
 * records intermediate events, and finish records the final outcome once; after that, further
 * steps and finishes are ignored.
 */
package net.welvilin.vpn.ng.diagnostics

import java.util.UUID

internal class JourneyAttempt(
    private val reporter: OnboardingDiagnostics,
    private val stage: JourneyStage,
    private val consentGeneration: Long?,
) {
    private val id = UUID.randomUUID().toString()
    /**
     * Taken from the reporter's monotonic clock. For example, a start at 1000 and a finish at 1750
     * record an elapsed time of 750.
     */
    private val started = reporter.monotonic()
    private var finished = false

    init {
        reporter.record(id, stage, JourneyOutcome.STARTED, consentGeneration = consentGeneration)
    }

    @Synchronized
    fun step(
        stage: JourneyStage,
        outcome: JourneyOutcome,
        reason: JourneyReason = JourneyReason.NONE,
        elapsed: Long = 0,
        httpStatus: Int? = null,
        serviceStatus: Int? = null,
    ) {
        if (!finished) {
            reporter.record(id, stage, outcome, reason, elapsed, httpStatus, serviceStatus, consentGeneration)
        }
    }

    @Synchronized
    fun finish(
        outcome: JourneyOutcome,
        reason: JourneyReason = JourneyReason.NONE,
        httpStatus: Int? = null,
        serviceStatus: Int? = null,
    ) {
        // The synchronized flag makes finish record only once, and it also silences any later step
        // calls.
        if (finished) return
        finished = true
        reporter.record(
            analysisId = id,
            stage = stage,
            outcome = outcome,
            reason = reason,
            elapsedMilliseconds = reporter.monotonic() - started,
            httpStatus = httpStatus,
            serviceStatus = serviceStatus,
            consentGeneration = consentGeneration,
        )
    }
}
