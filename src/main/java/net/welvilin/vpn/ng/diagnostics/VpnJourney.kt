/*
 * Tracks one VPN connection attempt as a series of timed phases under a VPN_CONNECT attempt.
 * Starting a new phase closes the previous one as a success. Finish reports the open phase with
 * the final outcome and then ends the attempt. All methods lock the instance, so the attempt, the
 * phase and its start time change together.
 */
package net.welvilin.vpn.ng.diagnostics

class VpnJourney(
	private val reporter: OnboardingDiagnostics,
) {

	private var attempt: JourneyAttempt? = null
	private var phase: JourneyStage? = null
	private var phaseStarted = 0L

	@Synchronized
	fun begin() {
		if (attempt == null) attempt = reporter.begin(JourneyStage.VPN_CONNECT)
	}

	@Synchronized
	fun start(stage: JourneyStage, createIfMissing: Boolean = true) {
		if (createIfMissing) begin()
		val current = attempt ?: return
		// Starting the stage that is already open keeps its original start time.
		if (phase == stage) return
		if (phase != null) complete()
		phase = stage
		phaseStarted = reporter.monotonic()
		current.step(stage, JourneyOutcome.STARTED)
	}

	@Synchronized
	fun complete() {
		val current = phase
		val owner = attempt
		if (current != null && owner != null) {
			owner.step(
				stage = current,
				outcome = JourneyOutcome.SUCCESS,
				elapsed = reporter.monotonic() - phaseStarted,
			)
		}
		phase = null
	}

	@Synchronized
	fun finish(
		outcome: JourneyOutcome,
		reason: JourneyReason = JourneyReason.NONE,
		serviceStatus: Int? = null,
	) {
		val current = attempt ?: return
		val active = phase
		if (active != null) {
			current.step(
				stage = active,
				outcome = outcome,
				reason = reason,
				elapsed = reporter.monotonic() - phaseStarted,
				serviceStatus = serviceStatus,
			)
		}
		phase = null
		// Cleared so that the next begin opens a fresh attempt.
		attempt = null
		current.finish(outcome = outcome, reason = reason, serviceStatus = serviceStatus)
	}
}
