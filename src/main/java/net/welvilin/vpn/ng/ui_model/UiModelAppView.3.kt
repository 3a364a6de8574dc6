package net.welvilin.vpn.ng.ui_model

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import net.welvilin.vpn.ng.MainApplication
import net.welvilin.vpn.ng.diagnostics.ConnectionDiagnostics
import net.welvilin.vpn.ng.publicip.PublicIpController
import net.welvilin.vpn.ng.publicip.PublicIpNetworkObserver
import net.welvilin.vpn.ng.publicip.PublicIpState
import net.welvilin.vpn.ng.report.ProblemReportWorkflow
import net.welvilin.vpn.ng.serializable.SerializableBackupItem
import net.welvilin.vpn.ng.serializable.SerializableRttSettings
import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig
import net.welvilin.vpn.ng.serializable.SerializableStaticNodeInfo
import net.welvilin.vpn.ng.serializable.SerializableUserInfoUser
import net.welvilin.vpn.ng.serializable.requiresAutomaticRoutes
import net.welvilin.vpn.ng.serializable.usesSecondaryServer
import net.welvilin.vpn.ng.serializable.withRecommendedRoute
import net.welvilin.vpn.ng.singleton.ShortestPathEntry
import net.welvilin.vpn.ng.singleton.SingletonAppConfig
import net.welvilin.vpn.ng.singleton.SingletonDestinationHints
import net.welvilin.vpn.ng.singleton.SingletonShortest
import net.welvilin.vpn.ng.singleton.SingletonStaticNodes
import net.welvilin.vpn.ng.tunnel.AutomaticRouteState
import net.welvilin.vpn.ng.tunnel.ConnectionChangeProgress
import net.welvilin.vpn.ng.tunnel.PacketCaptureFiles
import net.welvilin.vpn.ng.tunnel.PacketCaptureInfo
import net.welvilin.vpn.ng.tunnel.isPreparing
import net.welvilin.vpn.ng.ui_service.CreditsBillingState

class UiModelAppView(
    application: Application,
    savedState: SavedStateHandle,
    private val dependencies: AppViewDependencies,
) : AndroidViewModel(application) {

    /**
     * Supplies the default AppViewDependencies. The three-argument constructor lets other
     * dependencies be passed in.
     */
    constructor(application: Application, savedState: SavedStateHandle) :
        this(application, savedState, AppViewDependencies())

    private companion object {
        private const val KEY_NODE_QUERY = "query"
        private const val KEY_NODE_SORT = "sort"
        private const val KEY_FAVORITE_SERVERS = "favorite_servers"
        private const val KEY_FAVORITE_DESTINATIONS = "favorite_destinations"
        private const val KEY_RECENT_SERVERS = "recent_servers"
        private const val KEY_RECENT_DESTINATIONS = "recent_destinations"
    }

    private var dashboardPublicIpVisible = false
    private var detailsPublicIpVisible = false

    private lateinit var app: MainApplication
    internal val shortestPaths: SingletonShortest get() = dependencies.shortest
    internal val staticNodeCatalog: SingletonStaticNodes get() = staticNodes
    internal val destinationCatalog: SingletonDestinationHints get() = destinationHints
    lateinit var appConfig: SingletonAppConfig
    private lateinit var staticNodes: SingletonStaticNodes
    private lateinit var destinationHints: SingletonDestinationHints

    lateinit var uiState: StateFlow<UiModelAppState>
        private set
    lateinit var registrationResult: StateFlow<UiRegistrationResult>
        private set
    lateinit var problemReport: ProblemReportWorkflow
        private set
    lateinit var creditsBillingState: StateFlow<CreditsBillingState>
        private set
    lateinit var connectionProgress: StateFlow<ConnectionChangeProgress>
        private set
    lateinit var accountRefreshError: StateFlow<String?>
        private set
    var suggestedUsername: String? = null
        private set
    lateinit var signInNotice: StateFlow<String?>
        private set
    lateinit var guestCaptchaUsername: StateFlow<String?>
        private set
    private lateinit var _guestSetupPending: MutableStateFlow<Boolean>
    lateinit var guestSetupPending: StateFlow<Boolean>
        private set
    private lateinit var _connectionChange: MutableStateFlow<ConnectionChange?>
    lateinit var connectionChange: StateFlow<ConnectionChange?>
        private set
    lateinit var snapshotsLoaded: StateFlow<Boolean>
        private set

    private lateinit var nodePreferences: SharedPreferences
    private lateinit var _nodeListOptions: MutableStateFlow<NodeListOptions>
    internal lateinit var nodeListOptions: StateFlow<NodeListOptions>
        private set
    private lateinit var _favoriteServers: MutableStateFlow<Set<Int>>
    lateinit var favoriteServers: StateFlow<Set<Int>>
        private set
    private lateinit var _favoriteDestinations: MutableStateFlow<Set<String>>
    lateinit var favoriteDestinations: StateFlow<Set<String>>
        private set

    private lateinit var _candidateSnapshot: MutableStateFlow<SerializableSnapshotConfig?>
    private var originalCandidate: SerializableSnapshotConfig? = null
    var preferExistingLogin: Boolean = false
        private set
    lateinit var availableSnapshots: StateFlow<List<SerializableSnapshotConfig>>
        private set
    private lateinit var _activeSnapshot: MutableStateFlow<SerializableSnapshotConfig?>
    lateinit var activeSnapshot: StateFlow<SerializableSnapshotConfig?>
        private set
    lateinit var candidateSnapshot: StateFlow<SerializableSnapshotConfig?>
        private set

    private lateinit var publicIpController: PublicIpController
    lateinit var publicIpState: StateFlow<PublicIpState>
        private set
    lateinit var connectionDiagnostics: ConnectionDiagnostics
        private set
    private lateinit var publicIpNetworks: PublicIpNetworkObserver

    lateinit var staticNodeList: StateFlow<List<SerializableStaticNodeInfo>>
        private set
    lateinit var rttSettings: StateFlow<SerializableRttSettings>
        private set
    lateinit var packetCaptureInfo: StateFlow<PacketCaptureInfo>
        private set
    private lateinit var captureFiles: PacketCaptureFiles
    lateinit var backupList: StateFlow<List<SerializableBackupItem>>
        private set
    lateinit var isLoadingBackups: StateFlow<Boolean>
        private set
    lateinit var backupError: StateFlow<String?>
        private set
    lateinit var userInfo: StateFlow<SerializableUserInfoUser?>
        private set
    private lateinit var json: Json
    lateinit var automaticRouteState: StateFlow<AutomaticRouteState>
        private set

    fun consumeGuestSetup() {
        _guestSetupPending.value = false
    }

    fun dismissConnectionChange() {
        _connectionChange.value = null
    }

    fun getNodeSearchQuery(): String = _nodeListOptions.value.query
    fun getNodeSort(): String = _nodeListOptions.value.sort

    fun saveNodeListOptions(query: String, sort: String) {
        _nodeListOptions.value = NodeListOptions(query, sort)
        // The flow is updated at once, and apply writes to disk asynchronously.
        nodePreferences.edit().putString(KEY_NODE_QUERY, query).putString(KEY_NODE_SORT, sort).apply()
    }

    /**
     * An empty or missing value splits to [""], which toIntOrNull drops, so this yields an empty
     * list. Any malformed entries are skipped in the same way.
     */
    fun getRecentServers(): List<Int> =
        nodePreferences.getString(KEY_RECENT_SERVERS, "")
            .orEmpty()
            .split(",")
            .mapNotNull { it.toIntOrNull() }

    /**
     * Stored JSON that is missing or unreadable gives an empty list instead of throwing.
     */
    fun getRecentDestinations(): List<String> =
        runCatching {
            Json.decodeFromString<List<String>>(nodePreferences.getString(KEY_RECENT_DESTINATIONS, "[]") ?: "[]")
        }.getOrDefault(emptyList())

    fun toggleFavoriteServer(sid: Int) {
        val next = _favoriteServers.value.toMutableSet()
        // add returns false when the id is already present, so a second toggle removes it.
        if (!next.add(sid)) {
            next.remove(sid)
        }
        val updated = next.toSet()
        _favoriteServers.value = updated
        // Ids are stored as strings because SharedPreferences string sets hold only strings.
        nodePreferences.edit().putStringSet(KEY_FAVORITE_SERVERS, updated.map { it.toString() }.toSet()).apply()
    }

    fun toggleFavoriteDestination(key: String) {
        val next = _favoriteDestinations.value.toMutableSet()
        if (!next.add(key)) {
            next.remove(key)
        }
        val updated = next.toSet()
        _favoriteDestinations.value = updated
        nodePreferences.edit().putStringSet(KEY_FAVORITE_DESTINATIONS, updated).apply()
    }

    private fun rememberConnection(snapshot: SerializableSnapshotConfig) {
        // Connections through a free VPN server are never recorded in the recent lists.
        if (snapshot.freeVpnServer != null) return
        // "Auto" locations and non-positive sids are skipped. The secondary server counts only
        // when the snapshot uses it.
        val sids = listOf(
            snapshot.selectedPrimaryServer?.takeIf { it.location != "Auto" && it.sid > 0 },
            snapshot.selectedSecondaryServer
                ?.takeIf { snapshot.usesSecondaryServer && it.location != "Auto" && it.sid > 0 },
        ).filterNotNull().map { it.sid }
        // Destinations are remembered as "iid:rid:location" only when automatic routes are in use.
        val destination = snapshot.destinationHint
            ?.takeIf { snapshot.requiresAutomaticRoutes }
            ?.let { "${it.iid}:${it.rid}:${it.location}" }
        // New entries go first, and distinct keeps the first occurrence, so a reused item moves to
        // the front. Each list is capped at 5. For example, sids [7] with stored "3,7,9" gives
        // "7,3,9".
        nodePreferences.edit()
            .putString(
                KEY_RECENT_SERVERS,
                (sids + getRecentServers()).distinct().take(5).joinToString(","),
            )
            .putString(
                KEY_RECENT_DESTINATIONS,
                Json.encodeToString(
                    (listOfNotNull(destination) + getRecentDestinations()).distinct().take(5),
                ),
            )
            .apply()
    }

    /**
     * This relies on equality of the snapshot configs, so any differing field counts as a change.
     */
    fun hasUnsavedSnapshotChanges(): Boolean =
        _candidateSnapshot.value != originalCandidate

    fun startQuickConnectionEdit() {
        // Without an active snapshot, editing starts from a default config. Original and candidate
        // start out equal, so there are no unsaved changes yet.
        val baseline = _activeSnapshot.value ?: SerializableSnapshotConfig()
        originalCandidate = baseline
        _candidateSnapshot.value = baseline
    }

    fun setPublicIpVisible(visible: Boolean, dashboard: Boolean = false) {
        if (dashboard) {
            dashboardPublicIpVisible = visible
        } else {
            detailsPublicIpVisible = visible
        }
        // The lookup stays on while either the dashboard or the details screen shows the public
        // IP, and turns off only when both have hidden it.
        publicIpController.setVisible(detailsPublicIpVisible || dashboardPublicIpVisible)
    }

    fun refreshPublicIp() {
        publicIpController.refresh()
    }

    override fun onCleared() {
        publicIpNetworks.close()
        // Deleted capture files are discarded while holding the lock on app.tunnelConnection, so
        // this cannot interleave with other code that synchronizes on the same object.
        synchronized(app.tunnelConnection) { captureFiles.discardDeleted() }
        super.onCleared()
    }

    fun recalculateAutomaticRoutes() {
        // Routes are recalculated only when the service is stopped and the active snapshot's
        // routes are not already being prepared, which avoids starting a second refresh while one
        // is in progress.
        if (!app.isWelvilinServiceRunning &&
            !automaticRouteState.value.phaseFor(_activeSnapshot.value).isPreparing()
        ) {
            dependencies.shortest.refreshActiveSnapshot(_activeSnapshot.value, true)
        }
    }

    private fun recommendedRouteDraft(
        snapshot: SerializableSnapshotConfig,
        path: net.welvilin.vpn.ng.singleton.ShortestPathEntry,
    ): SerializableSnapshotConfig? {
        // A draft is offered only for the snapshot that is currently active, only when the path is
        // one of that snapshot's computed automatic routes, and only if the result passes
        // validateConnectionSettings; otherwise null.
        if (_activeSnapshot.value != snapshot) return null
        val routes = automaticRouteState.value.routesFor(snapshot) ?: return null
        if (routes.paths?.contains(path) != true) return null
        // Static node entries are looked up by sid in the catalog; an sid missing from the catalog
        // resolves to null.
        return snapshot.withRecommendedRoute(path) { sid ->
            staticNodes.staticNodes
                .firstOrNull { it.sid == sid }
                ?.let { node ->
                    SerializableStaticNodeInfo(node.location, node.sid, ip = node.ip, privateIP = node.privateIP)
                }
        }
            ?.takeIf { validateConnectionSettings(it).first }
    }

    fun canReviewRecommendedRoute(
        snapshot: SerializableSnapshotConfig,
        path: net.welvilin.vpn.ng.singleton.ShortestPathEntry,
    ): Boolean = !app.isWelvilinServiceRunning && recommendedRouteDraft(snapshot, path) != null

    fun startReviewingRecommendedRoute(
        snapshot: SerializableSnapshotConfig,
        path: net.welvilin.vpn.ng.singleton.ShortestPathEntry,
    ): Boolean {
        // Only loads the recommended route into the pre-save editor; it does not start a connection.
        if (app.isWelvilinServiceRunning) return false
        val draft = recommendedRouteDraft(snapshot, path) ?: return false
        // The baseline is the unchanged snapshot, not the draft, so the editor reports unsaved
        // changes whenever the recommended route differs from the active snapshot.
        originalCandidate = snapshot
        _candidateSnapshot.value = draft
        return true
    }
}
