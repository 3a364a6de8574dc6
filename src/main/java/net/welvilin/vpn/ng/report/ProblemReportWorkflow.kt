/*
 * Keeps one account's problem-report draft in a state flow, saves it to a store in the background
 * and drives a single submission through the supplied send function. A shared revision counter is
 * bumped by open, each save, submit and clear, and work started under an older revision drops its
 * result, so the latest action wins. A mutex serializes store reads, writes and clears on the io
 * dispatcher. Edit and submit do nothing until open has marked the state ready.
 */
package net.welvilin.vpn.ng.report

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import net.welvilin.vpn.ng.ui_service.UiServiceProblemReportSubmitResult

class ProblemReportWorkflow(
    private val scope: CoroutineScope,
    private val store: ReportStore,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val send: suspend (PreparedReport, (Float) -> Unit) -> UiServiceProblemReportSubmitResult,
) {
    private val mutableState = MutableStateFlow(ReportState())
    private val persistence = Mutex()
    val state = mutableState.asStateFlow()
    /**
     * Launched coroutines compare their captured version against this to tell whether a newer
     * action has superseded them.
     */
    @Volatile private var revision = 0L
    private var submission: Job? = null

    suspend fun open(account: String) {
        // A blank account is ignored, and reopening the account already loaded keeps the current
        // state.
        if (account.isBlank() || (state.value.ready && state.value.draft.account == account)) return
        // Stops a running send so its result cannot land on the newly opened report.
        submission?.cancelAndJoin()
        val version = ++revision
        // A saved report that belongs to another account is discarded, so that account starts with
        // an empty draft.
        val stored = withContext(io) { persistence.withLock { store.read() } }
            ?.takeIf { it.draft.account == account }
        // An edit or clear during the read bumped the revision, so this stale load is dropped.
        if (version != revision) return
        val draft = stored?.draft ?: ReportDraft(account)
        val phase = when {
            stored?.receipt != null -> ReportPhase.SENT
            // The saved report was still in flight with no receipt, meaning the send was
            // interrupted. It reopens as a network failure that can be retried.
            stored?.inFlight == true -> ReportPhase.FAILED
            else -> ReportPhase.EDITING
        }
        mutableState.value = ReportState(
            draft,
            ready = true,
            phase = phase,
            failure = if (stored?.inFlight == true) ReportFailure.NETWORK else null,
            receipt = stored?.receipt,
        )
    }

    fun edit(change: (ReportDraft) -> ReportDraft) {
        val current = state.value
        // A draft cannot change while it is being sent or after it was sent.
        if (!current.ready || current.phase == ReportPhase.SENDING || current.phase == ReportPhase.SENT) return
        mutableState.value = current.copy(draft = change(current.draft))
        persistLater()
    }

    fun selectCapture(time: Long) {
        // Picking the same capture time again does nothing. A new time also switches packet
        // attachment on.
        if (state.value.draft.captureTime != time) edit { it.copy(attachPackets = true, captureTime = time) }
    }

    fun newReport() {
        if (state.value.phase == ReportPhase.SENDING) return
        mutableState.value = ReportState(ReportDraft(account = state.value.draft.account), ready = true)
        persistLater()
    }

    /**
     * The inFlight flag is true while sending and after a network failure, which open later
     * restores as FAILED.
     */
    private fun record() = StoredReport(
        state.value.draft,
        inFlight = state.value.phase == ReportPhase.SENDING || state.value.failure == ReportFailure.NETWORK,
        receipt = state.value.receipt,
    )

    private fun persistLater() {
        // The snapshot is taken now, before the launch, so the save matches the state at the time
        // of this call.
        val version = ++revision
        val stored = record()
        scope.launch {
            try {
                persist(version, stored)
            } catch (_: IOException) {
                if (version == revision) mutableState.update { it.copy(failure = ReportFailure.STORAGE) }
            }
        }
    }

    private suspend fun persist(version: Long, stored: StoredReport) = withContext(io) {
        // The version is checked inside the lock, so a write that was queued behind a newer action
        // is skipped rather than overwriting it.
        persistence.withLock { if (version == revision) store.write(stored) }
    }

    fun submit(hasPacket: Boolean, capturePending: Boolean, fallbackTitle: String, fallbackDescription: String) {
        val current = state.value
        if (!current.ready || current.phase == ReportPhase.SENDING || current.phase == ReportPhase.SENT || capturePending ||
            !current.draft.canSend(hasPacket)) return
        // Packets are attached only if one exists. A blank description uses the fallback text.
        val report = PreparedReport(
            title = current.draft.subject(fallbackTitle),
            description = current.draft.description.trim().ifBlank { fallbackDescription },
            attachLogs = current.draft.attachLogs,
            attachPackets = current.draft.attachPackets && hasPacket,
        )
        val version = ++revision
        mutableState.value = current.copy(phase = ReportPhase.SENDING, progress = null, failure = null)
        submission = scope.launch {
            try {
            // Saved with inFlight set before sending, so an interrupted send reopens as a network
            // failure.
            persist(version, record())
            // Progress is clamped, so 1.3 becomes 1.0. Updates stop once the revision moves on or
            // sending ends.
            val result = send(report) { progress ->
                mutableState.update { if (revision == version && it.phase == ReportPhase.SENDING) it.copy(progress = progress.coerceIn(0f, 1f)) else it }
            }
            if (revision != version) return@launch
            if (result !is UiServiceProblemReportSubmitResult.Success) {
                // A NetworkError result becomes NETWORK and any other non-success becomes SERVER.
                // Only NETWORK is saved as inFlight.
                mutableState.value = current.copy(
                    phase = ReportPhase.FAILED,
                    failure = if (result is UiServiceProblemReportSubmitResult.NetworkError) ReportFailure.NETWORK else ReportFailure.SERVER,
                )
                persist(version, record())
                return@launch
            }
            mutableState.value = current.copy(
                phase = ReportPhase.SENT,
                progress = null,
                failure = null,
                receipt = ReportReceipt(result.forumId, result.topicId, report.attachLogs, report.attachPackets),
            )
            try {
                persist(version, record())
            } catch (_: IOException) {
                // A failed write of the sent report keeps it marked as sent.
            }
            } catch (_: IOException) {
                // An IOException from the save before sending, or after a failed send, marks the
                // report failed with STORAGE.
                if (revision == version) mutableState.value = current.copy(phase = ReportPhase.FAILED, failure = ReportFailure.STORAGE)
            } catch (error: CancellationException) {
                // Rethrown so that cancellation by open or clear is not reported as a failure.
                throw error
            } catch (_: Exception) {
                // Any other exception, including one thrown by send, is shown as a network
                // failure.
                if (revision == version) mutableState.value = current.copy(phase = ReportPhase.FAILED, failure = ReportFailure.NETWORK)
            }
        }
    }

    suspend fun clear() {
        // Bumped before cancelling, so pending saves and progress callbacks are already stale.
        ++revision
        submission?.cancelAndJoin()
        mutableState.value = ReportState()
        withContext(io) { persistence.withLock { store.clear() } }
    }
}
