package net.welvilin.vpn.ng.ui_model

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.welvilin.vpn.ng.MainApplication
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig
import net.welvilin.vpn.ng.singleton.SingletonAppConfig
import net.welvilin.vpn.ng.singleton.SingletonDestinationHints
import net.welvilin.vpn.ng.singleton.SingletonStaticNodes
import net.welvilin.vpn.ng.tunnel.AutomaticRouteState

class UiModelAppView(application: Application) :
    AndroidViewModel(application) {
    private val app: MainApplication = application as MainApplication
    private val _uiState = MutableStateFlow(UiModelAppState())

    private var appConfig = SingletonAppConfig.getInstance(application)
    private val staticNodes = SingletonStaticNodes.getInstance(application)
    private val destinationHints = SingletonDestinationHints.getInstance(application)

    private val snapshotMutex = Mutex()
    private val _availableSnapshots = MutableStateFlow<List<SerializableSnapshotConfig>>(emptyList())
    private val _activeSnapshot = MutableStateFlow<SerializableSnapshotConfig?>(null)
    private val _candidateSnapshot = MutableStateFlow<SerializableSnapshotConfig?>(null)

    private var originalCandidate: SerializableSnapshotConfig? = null
    private var authenticationStarted = false
    private var connectivityJob: Job? = null

    suspend fun saveSnapshot(
        snapshot: SerializableSnapshotConfig,
        prepared: AutomaticRouteState?,
    ): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        // The lock makes each save and delete read, change and persist the snapshot list as one
        // step, so two concurrent calls cannot drop each other's change.
        snapshotMutex.withLock {
            if (app.isWelvilinServiceRunning()) {
                return@withLock Pair(false, app.getString(R.string.connection_disconnect_to_edit))
            }
            val validation = validateConnectionSettings(snapshot)
            if (!validation.first) {
                return@withLock validation
            }
            val savedSnapshot = if (snapshot.name.isBlank()) {
                // Use the default name, or the first free numbered name when another snapshot already has it.
                val name = if (_availableSnapshots.value.any {
                        it.id != snapshot.id && it.name == app.getString(R.string.connection_default_name)
                    }
                ) {
                    // Numbering starts at 2 because the plain default name counts as the first. If
                    // "2" and "3" are taken, "4" is chosen. The list is finite, so a free name is
                    // always found.
                    generateSequence(2) { it + 1 }
                        .map { app.getString(R.string.workflow_saved_name, it) }
                        .first { candidate ->
                            _availableSnapshots.value.none { it.name == candidate && it.id != snapshot.id }
                        }
                } else {
                    app.getString(R.string.connection_default_name)
                }
                snapshot.copy(name = name)
            } else {
                snapshot
            }

            val snapshots = _availableSnapshots.value.toMutableList()
            val index = snapshots.indexOfFirst { it.id == savedSnapshot.id }
            if (index < 0) {
                snapshots.add(savedSnapshot)
            } else {
                snapshots[index] = savedSnapshot
            }
            // Prepared route state is kept only if it was built for exactly this snapshot. It is
            // then moved to the saved copy, whose name may have been generated.
            val preparedUpdate = prepared
                ?.takeIf { it.snapshot == snapshot }
                ?.copy(snapshot = savedSnapshot)

            // In-memory candidate state changes only after the list is persisted. On failure the
            // previous candidate stays.
            if (!persistSnapshots(snapshots, savedSnapshot.id, preparedUpdate)) {
                Pair(false, app.getString(R.string.connection_save_failed))
            } else {
                rememberConnection(savedSnapshot)
                originalCandidate = savedSnapshot
                _candidateSnapshot.value = savedSnapshot
                Pair(true, "")
            }
        }
    }

    fun deleteSnapshot(snapshot: SerializableSnapshotConfig): Job =
        viewModelScope.launch(Dispatchers.IO) {
            snapshotMutex.withLock {
                if (app.isWelvilinServiceRunning()) {
                    return@withLock
                }
                val remaining = _availableSnapshots.value.filter { it.id != snapshot.id }
                // Move the active selection to the first remaining snapshot when the active one is deleted.
                val activeId = if (_activeSnapshot.value?.id == snapshot.id) {
                    // The value is null when the last snapshot is deleted.
                    remaining.firstOrNull()?.id
                } else {
                    _activeSnapshot.value?.id
                }
                // The candidate is cleared only once the deletion is persisted.
                if (persistSnapshots(remaining, activeId)) {
                    if (_candidateSnapshot.value?.id == snapshot.id) {
                        clearCandidateSnapshot()
                    }
                }
            }
        }

    fun firewallTestStart() {
        // A non-null job means a test was already started, so the call does nothing.
        if (connectivityJob != null) {
            return
        }
        firewallTestUpdateState("Testing", false)

        connectivityJob = viewModelScope.launch {
            val testPassed = firewallTestMain()
            firewallTestUpdateState(if (testPassed) "Success" else "Failed", true)
            // Nodes and hints are fetched after every test, whether it passed or failed.
            staticNodes.fetchStaticNodes()
            destinationHints.fetchDestinationHints()
        }
    }

    private fun firewallTestUpdateState(status: String, inited: Boolean) {
        // Bypass mode follows the test result only before authentication has started. "Testing"
        // never changes it.
        if (!authenticationStarted && status == "Success") {
            appConfig.firewallBypassModeEnabled = false
        } else if (!authenticationStarted && status == "Failed") {
            appConfig.firewallBypassModeEnabled = true
        }
        _uiState.update { state ->
            state.copy(
                firewallInited = inited,
                firewallStatus = status,
            )
        }
    }
}
