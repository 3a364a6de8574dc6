package net.welvilin.vpn.ng.diagnostics

import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.UUID

import javax.net.ssl.SSLException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * Records how sign-up, sign-in and the first VPN connections go, as journey events in file, but
 * only while the user has agreed to share diagnostics. Turning consent off drops everything
 * recorded. The events wait in the file; pendingSummary gives them as text for the user to copy.
 */
class OnboardingDiagnostics(
	private val file: File,
	private val appVersion: String,
	private val androidSdk: Int,
	private val network: () -> JourneyNetwork,
) {
	private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
	private val queue = MutableStateFlow(JourneyQueue())

	/**
	 * Null until the user has answered; only true lets events be recorded.
	 */
	private val mutableConsent = MutableStateFlow<Boolean?>(null)
	val consent: StateFlow<Boolean?> = mutableConsent.asStateFlow()

	/**
	 * Raised by every consent change, so attempts begun under an earlier answer record nothing
	 * more.
	 */
	private var generation = 0L

	/**
	 * Loads the stored queue on the calling thread, so consent is known before the first screen,
	 * then writes the queue in the background whenever it changes.
	 */
	fun start(scope: CoroutineScope) {
		val stored = try {
			if (file.isFile) json.decodeFromString(JourneyQueue.serializer(), file.readText()) else JourneyQueue()
		} catch (error: Exception) {
			JourneyQueue()
		}
		synchronized(this) { queue.value = stored }
		mutableConsent.value = stored.consent
		// A StateFlow hands a slow writer only the newest queue, so no stale copy is written last.
		scope.launch(Dispatchers.IO) { queue.collect(::write) }
	}

	fun setConsent(enabled: Boolean) {
		synchronized(this) {
			generation += 1
			// Withdrawn consent drops every event, milestone and cohort recorded so far.
			queue.value = if (enabled) queue.value.copy(consent = true) else JourneyQueue(consent = false)
		}
		mutableConsent.value = enabled
	}

	fun appOpened() {
		recordNow(JourneyStage.APP_OPEN)
	}

	fun sessionReady() {
		recordNow(JourneyStage.SESSION_READY)
	}

	fun currentNetwork(): JourneyNetwork = network()

	/**
	 * The pending events as JSON, or an empty string when none wait.
	 */
	fun pendingSummary(): String {
		val events = queue.value.events
		if (events.isEmpty()) return ""
		return json.encodeToString(JourneyBatch.serializer(), JourneyBatch(events = events, upload_network = network()))
	}

	internal fun begin(stage: JourneyStage): JourneyAttempt =
		JourneyAttempt(this, stage, synchronized(this) { generation.takeIf { queue.value.consent == true } })

	internal fun monotonic(): Long = System.nanoTime() / 1_000_000

	internal fun record(
		analysisId: String,
		stage: JourneyStage,
		outcome: JourneyOutcome,
		reason: JourneyReason = JourneyReason.NONE,
		elapsedMilliseconds: Long = 0,
		httpStatus: Int? = null,
		serviceStatus: Int? = null,
		consentGeneration: Long?,
	) {
		// Read outside the lock: the network lookup is a system call.
		val network = network()
		val now = System.currentTimeMillis()
		synchronized(this) {
			val current = queue.value
			if (current.consent != true || consentGeneration != generation) return
			val milestone = milestone(stage, outcome)?.takeIf { it !in current.milestones }
			val cohort = current.cohort ?: LocalDate.now(ZoneOffset.UTC).toString()
			val event = JourneyEvent(
				id = UUID.randomUUID().toString(),
				attempt = analysisId,
				stage = stage,
				outcome = outcome,
				reason = reason,
				elapsed_ms = elapsedMilliseconds,
				occurred_at = now,
				cohort_day = cohort,
				version = appVersion,
				android_sdk = androidSdk,
				network = network,
				// Onboarding lasts until the first VPN connection succeeds.
				onboarding = JourneyMilestone.VPN_SUCCEEDED !in current.milestones,
				milestone = milestone,
				http_status = httpStatus,
				service_status = serviceStatus,
			)
			queue.value = current.copy(
				cohort = cohort,
				milestones = current.milestones + listOfNotNull(milestone),
				// Nothing sends the events, so only the newest are kept.
				events = (current.events + event).takeLast(MAX_EVENTS),
			)
		}
	}

	// A single event with no duration, under the consent answer given now.
	private fun recordNow(stage: JourneyStage) {
		val consentGeneration = synchronized(this) { generation }
		record(UUID.randomUUID().toString(), stage, JourneyOutcome.SUCCESS, consentGeneration = consentGeneration)
	}

	private fun milestone(stage: JourneyStage, outcome: JourneyOutcome): JourneyMilestone? = when {
		stage == JourneyStage.APP_OPEN -> JourneyMilestone.FIRST_OPEN
		stage == JourneyStage.SIGN_UP && outcome == JourneyOutcome.STARTED -> JourneyMilestone.SIGNUP_STARTED
		stage == JourneyStage.SIGN_UP && outcome == JourneyOutcome.SUCCESS -> JourneyMilestone.SIGNUP_SUCCEEDED
		(stage == JourneyStage.SIGN_IN || stage == JourneyStage.AUTO_SIGN_IN) && outcome == JourneyOutcome.SUCCESS ->
			JourneyMilestone.SIGNIN_SUCCEEDED
		stage == JourneyStage.VPN_CONNECT && outcome == JourneyOutcome.STARTED -> JourneyMilestone.VPN_STARTED
		stage == JourneyStage.VPN_CONNECT && outcome == JourneyOutcome.SUCCESS -> JourneyMilestone.VPN_SUCCEEDED
		else -> null
	}

	private fun write(current: JourneyQueue) {
		try {
			file.parentFile?.mkdirs()
			// Written to a side file first and then renamed, so a failed write never leaves half a
			// file.
			val temp = File(file.parentFile, file.name + ".tmp")
			temp.writeText(json.encodeToString(JourneyQueue.serializer(), current))
			if (!temp.renameTo(file)) temp.delete()
		} catch (error: IOException) {
			// Diagnostics are optional; the next change tries again.
		}
	}

	private companion object {
		const val MAX_EVENTS = 200
	}
}

/**
 * Maps a request failure to a journey reason.
 *
 * An offline network takes precedence over the type of [error].
 */
fun journeyNetworkReason(
	error: Throwable,
	network: JourneyNetwork,
): JourneyReason = when {
	network == JourneyNetwork.OFFLINE ->
		JourneyReason.NETWORK_UNAVAILABLE

	error is UnknownHostException ->
		JourneyReason.DNS_FAILURE

	error is SSLException ->
		JourneyReason.TLS_FAILURE

	// SocketTimeoutException extends InterruptedIOException; both are reported as a timeout.
	error is SocketTimeoutException || error is InterruptedIOException ->
		JourneyReason.REQUEST_TIMEOUT

	// This catches any remaining IOException, so it must stay below the DNS, TLS and timeout
	// checks, whose exceptions are all IOException subclasses.
	error is ConnectException || error is NoRouteToHostException || error is IOException ->
		JourneyReason.CONNECTION_FAILURE

	error is SerializationException ->
		JourneyReason.INVALID_RESPONSE

	else -> JourneyReason.UNKNOWN
}
