package net.welvilin.vpn.ng.ui_model

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import net.welvilin.vpn.ng.MainApplication
import net.welvilin.vpn.ng.serializable.SerializableSnapshot
import net.welvilin.vpn.ng.serializable.SerializableSnapshotAppSelection
import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig
import net.welvilin.vpn.ng.serializable.SerializableStaticNodeInfo
import net.welvilin.vpn.ng.tunnel.AutomaticRouteState

class UiModelAppView(
	application: MainApplication,
	internal val dependencies: AppViewDependencies,
) : AndroidViewModel(application) {
	private companion object

	private var originalCandidate: SerializableSnapshotConfig? = null

	val app = application as MainApplication

	private val staticNodes = app.singletonStaticNodes
	private val jniWrapper = app.jniWrapper
	private val snapshotMutex = app.snapshotMutex

	private val _snapshotsLoaded = MutableStateFlow(false)
	private val _availableSnapshots = MutableStateFlow<List<SerializableSnapshotConfig>>(emptyList())
	private val _activeSnapshot = MutableStateFlow<SerializableSnapshotConfig?>(null)
	private val _candidateSnapshot = MutableStateFlow<SerializableSnapshotConfig?>(null)

	fun loadSnapshots() = viewModelScope.launch(Dispatchers.IO) {
		SerializableSnapshot.loadFromFile(app).also {
			val snapshots = if (it.snapshots.isNotEmpty()) it.snapshots else emptyList()

			withContext(Dispatchers.Main) { applyLoadedSnapshots(snapshots, it) }
			// Set only after the loaded lists were applied on Main.
			_snapshotsLoaded.value = true
			dependencies.shortest.refreshActiveSnapshot(_activeSnapshot.value)
		}
	}

	/**
	 * Runs as NonCancellable so a save that has started also updates the in-memory state and route
	 * even if the caller's scope is cancelled. Returns false when the file could not be written.
	 */
	private suspend fun persistSnapshots(
		snapshots: List<SerializableSnapshotConfig>,
		activeSnapshotId: String?,
		preparedRoute: AutomaticRouteState? = null,
	) = withContext(NonCancellable) {
		val saved = SerializableSnapshot.saveToFile(
			context = app,
			snapshot = SerializableSnapshot(
				snapshots = snapshots,
				activeSnapshotId = activeSnapshotId,
			),
		)
		// On a failed save the flows, route and config stay as they were, so memory never gets
		// ahead of the file.
		if (!saved) {
			return@withContext false
		}

		// Applied only after a successful write, so the flows always match what is on disk.
		withContext(Dispatchers.Main) { applyPersistedSnapshots(snapshots, activeSnapshotId) }
		// A prepared route is only reused when it belongs to the now active snapshot
		if (
			preparedRoute == null ||
			preparedRoute.snapshot != _activeSnapshot.value ||
			!preparedRoute.isReadyFor(_activeSnapshot.value)
		) {
			dependencies.shortest.refreshActiveSnapshot(_activeSnapshot.value)
		} else {
			dependencies.shortest.activatePrepared(preparedRoute)
		}
		dependencies.configChanged(app)
		true
	}

	fun refreshServerList() = viewModelScope.launch {
		// join makes the fetch finish before the list is rebuilt from it.
		staticNodes.fetchStaticNodes().join()
		loadStaticNodes().join()
	}

	fun loadStaticNodes() = viewModelScope.launch(Dispatchers.IO) {
		staticNodes.staticNodes
		.map {
			SerializableStaticNodeInfo(
				it.location,
				it.sid,
				jniWrapper.rttGetAvg(it.sid),
				jniWrapper.rttGetStddev(it.sid),
				it.ip,
				it.privateIP,
			)
		}
		.let {
			// The automatic choice stays first, the servers follow in sorted order
			val splittedNodes = ArrayList<SerializableStaticNodeInfo>().apply {
				add(SerializableStaticNodeInfo("Auto"))
				addAll(it.sortedBy { node -> node.location })
			}
			withContext(Dispatchers.Main) { applyStaticNodes(splittedNodes) }
		}
	}

	fun selectSnapshot(snapshot: SerializableSnapshotConfig?) = viewModelScope.launch(Dispatchers.IO) {
		// The mutex keeps selections from interleaving with other snapshot writes that share it.
		snapshotMutex.withLock {
			// Selection is silently ignored while the service is running.
			if (app.isWelvilinServiceRunning()) return@launch

			persistSnapshots(_availableSnapshots.value, snapshot?.id)
		}
	}

	fun startNewSnapshot() {
		val candidate = SerializableSnapshotConfig()
		originalCandidate = candidate
		_candidateSnapshot.value = candidate
	}

	fun startEditingSnapshot(snapshotId: String) {
		// An unknown id leaves the candidate null, the same as clearing it.
		val candidate = _availableSnapshots.value.firstOrNull { it.id == snapshotId }
		originalCandidate = candidate
		_candidateSnapshot.value = candidate
	}

	fun clearCandidateSnapshot() {
		_candidateSnapshot.value = null
		originalCandidate = null
	}

	fun updateCandidateSnapshotField(updater: SerializableSnapshotConfig.() -> SerializableSnapshotConfig) {
		// Edits are dropped unless the tunnel status allows editing.
		if (!app.tunnelConnection.status.value.canEdit) return
		// Does nothing when there is no candidate.
		_candidateSnapshot.update { it?.updater() }
	}

	fun updateCandidateSnapshotSelectedApps(apps: Set<SerializableSnapshotAppSelection>) {
		if (!app.tunnelConnection.status.value.canEdit) return
		_candidateSnapshot.update { it?.copy(selectedApps = apps) }
	}
}
