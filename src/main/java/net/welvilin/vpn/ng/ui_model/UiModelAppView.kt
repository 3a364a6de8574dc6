/*
 * Backs the app's screens with one Android view model that owns account sign-in and guest
 * sessions, the saved connection snapshots and their editor, tunnel connect and disconnect,
 * automatic route preparation, public IP and diagnostics checks, packet capture, problem reports,
 * RTT settings, billing and backups. Each piece of state is a private or internal MutableStateFlow
 * published as a read-only StateFlow, and several package-level helpers receive this view model
 * and work on its internal flows. Three mutexes keep work in order: snapshotMutex for snapshot
 * list edits, connectionChangeMutex for connection changes and sign-out, and accountRefreshMutex
 * for account refreshes. Packet capture and report upload state is guarded instead by
 * synchronizing on app.tunnelConnection. Collaborators come from AppViewDependencies, so another
 * set can be passed to the primary constructor.
 */
package net.welvilin.vpn.ng.ui_model

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.os.PowerManager
import android.os.SystemClock
import android.preference.PreferenceManager
import androidx.activity.ComponentActivity
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.io.use
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import net.welvilin.vpn.ng.JniWrapper
import net.welvilin.vpn.ng.MainApplication
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.diagnostics.AndroidDiagnosticProbe
import net.welvilin.vpn.ng.diagnostics.ConnectionDiagnostics
import net.welvilin.vpn.ng.diagnostics.JourneyOutcome
import net.welvilin.vpn.ng.diagnostics.JourneyReason
import net.welvilin.vpn.ng.diagnostics.JourneyStage
import net.welvilin.vpn.ng.diagnostics.journeyNetworkReason
import net.welvilin.vpn.ng.network.AccountSession
import net.welvilin.vpn.ng.network.awaitText
import net.welvilin.vpn.ng.network.restorableSession
import net.welvilin.vpn.ng.publicip.PublicIpApi
import net.welvilin.vpn.ng.publicip.PublicIpController
import net.welvilin.vpn.ng.publicip.PublicIpNetworkObserver
import net.welvilin.vpn.ng.publicip.PublicIpState
import net.welvilin.vpn.ng.report.FileReportStore
import net.welvilin.vpn.ng.report.ProblemReportWorkflow
import net.welvilin.vpn.ng.report.ReportPhase
import net.welvilin.vpn.ng.serializable.ConnectionBackup
import net.welvilin.vpn.ng.serializable.ConnectionSettingsError
import net.welvilin.vpn.ng.serializable.SerializableBackupItem
import net.welvilin.vpn.ng.serializable.SerializableBackupListResponse
import net.welvilin.vpn.ng.serializable.SerializableRttSettings
import net.welvilin.vpn.ng.serializable.SerializableSignIn
import net.welvilin.vpn.ng.serializable.SerializableSnapshot
import net.welvilin.vpn.ng.serializable.SerializableSnapshotAppSelection
import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig
import net.welvilin.vpn.ng.serializable.SerializableSnapshotNodeMode
import net.welvilin.vpn.ng.serializable.SerializableStaticNodeInfo
import net.welvilin.vpn.ng.serializable.SerializableUserInfo
import net.welvilin.vpn.ng.serializable.SerializableUserInfoUser
import net.welvilin.vpn.ng.serializable.hasPaidNodeAccess
import net.welvilin.vpn.ng.serializable.requiresAutomaticRoutes
import net.welvilin.vpn.ng.serializable.requiresPaidAccess
import net.welvilin.vpn.ng.serializable.toUserInfo
import net.welvilin.vpn.ng.serializable.usesSecondaryServer
import net.welvilin.vpn.ng.serializable.validationError
import net.welvilin.vpn.ng.serializable.withRecommendedRoute
import net.welvilin.vpn.ng.singleton.ShortestPathEntry
import net.welvilin.vpn.ng.singleton.SingletonAppConfig
import net.welvilin.vpn.ng.singleton.SingletonDestinationHints
import net.welvilin.vpn.ng.singleton.SingletonLogger
import net.welvilin.vpn.ng.singleton.SingletonRttCheck
import net.welvilin.vpn.ng.singleton.SingletonShortest
import net.welvilin.vpn.ng.singleton.SingletonStaticNodes
import net.welvilin.vpn.ng.tunnel.AutomaticRoutePhase
import net.welvilin.vpn.ng.tunnel.AutomaticRouteState
import net.welvilin.vpn.ng.tunnel.ConnectionChangePhase
import net.welvilin.vpn.ng.tunnel.ConnectionChangeProgress
import net.welvilin.vpn.ng.tunnel.PacketCapture
import net.welvilin.vpn.ng.tunnel.PacketCaptureFile
import net.welvilin.vpn.ng.tunnel.PacketCaptureFiles
import net.welvilin.vpn.ng.tunnel.PacketCaptureInfo
import net.welvilin.vpn.ng.tunnel.RouteFailure
import net.welvilin.vpn.ng.tunnel.TunnelPhase
import net.welvilin.vpn.ng.tunnel.TunnelRecovery
import net.welvilin.vpn.ng.tunnel.isPreparing
import net.welvilin.vpn.ng.tunnel.runConnectionChange
import net.welvilin.vpn.ng.ui_service.CreditProduct
import net.welvilin.vpn.ng.ui_service.CreditsBillingState
import net.welvilin.vpn.ng.ui_service.GuestSessionEnd
import net.welvilin.vpn.ng.ui_service.UiServiceProblemReport
import net.welvilin.vpn.ng.ui_service.UiServiceProblemReportSubmitResult
import net.welvilin.vpn.ng.ui_service.UiServiceSignOut
import okhttp3.Request

/**
 * Holds the UI state for the app's screens; every collaborator that can be swapped is read from
 * dependencies rather than created here.
 */
class UiModelAppView(
    application: Application,
    private val savedState: SavedStateHandle,
    internal val dependencies: AppViewDependencies,
) : AndroidViewModel(application) {

    /**
     * Uses a default AppViewDependencies; the three-argument constructor lets other collaborators
     * be supplied.
     */
    constructor(application: Application, savedState: SavedStateHandle) :
        this(application, savedState, AppViewDependencies())

    /**
     * Search text and sort key for the node list, kept in the "node_selection" preferences and
     * written back by saveNodeListOptions.
     */
    data class NodeListOptions(
        val query: String,
        val sort: String,
    )

    /**
     * One completed snapshot switch offered for undo; before is null when no snapshot was active,
     * and undoConnectionChange then refuses to undo it.
     */
    data class ConnectionChange(
        val before: SerializableSnapshotConfig?,
        val after: SerializableSnapshotConfig,
    )

    internal companion object {
        // Preference keys in the "node_selection" file; the initial reads of the query, sort and
        // favorite sets use the same literal strings.
        private const val KEY_NODE_QUERY = "query"
        private const val KEY_NODE_SORT = "sort"
        private const val KEY_FAVORITE_SERVERS = "favorite_servers"
        private const val KEY_FAVORITE_DESTINATIONS = "favorite_destinations"
        // Recent servers are stored as a comma-joined list of sids and recent destinations as a
        // JSON array of strings; rememberConnection caps both at five.
        private const val KEY_RECENT_SERVERS = "recent_servers"
        private const val KEY_RECENT_DESTINATIONS = "recent_destinations"

        /** Legacy key for the persisted signed-in uid. */
        @Deprecated("Legacy key for the signed-in uid.")
        const val SESSION_UID = "signed_in_uid"

        /**
         * Prepares the route for [snapshot] and stores the prepared state in [prepared], which the
         * connection change steps share.
         */
        suspend fun prepareRoute(
            trackPreparation: Boolean,
            view: UiModelAppView,
            prepared: Ref.ObjectRef<AutomaticRouteState?>,
            snapshot: SerializableSnapshotConfig,
        ): Pair<Boolean, String> {
            // The caller owns prepared; it is assigned here so the later save step of the same
            // connection change can hand the prepared route on without measuring again.
            val app = view.app
            // Starts the VPN_ROUTE journey stage only when tracking, so the complete or finish
            // call below closes the same stage it opened.
            if (trackPreparation) app.vpnJourney.start(JourneyStage.VPN_ROUTE)
            // prepareSnapshot calls the lambda for each candidate it works on, and each one is
            // published as PREPARING progress so the screen can show what is being measured.
            prepared.element = view.dependencies.shortest.prepareSnapshot(snapshot) { candidate ->
                view._connectionProgress.value =
                    ConnectionChangeProgress(ConnectionChangePhase.PREPARING, candidate)
            }
            // prepareSnapshot has returned, so prepared is set before this line runs.
            val ready = prepared.element!!.isReadyFor(snapshot)
            // When tracking, success completes the stage and failure maps the route failure kind
            // to a journey reason through routeJourneyReason.
            if (trackPreparation) {
                if (ready) {
                    app.vpnJourney.complete()
                } else {
                    app.vpnJourney.finish(
                        JourneyOutcome.FAILED,
                        view.routeJourneyReason(prepared.element!!.failure),
                    )
                }
            }
            // The success message is empty; callers only show the second value when the first is
            // false.
            if (ready) return true to ""
            // The status is read after preparation finished, so the message says whether the
            // tunnel is still CONNECTED and the old connection is kept, or else reports a plain
            // connection failure.
            val status = app.tunnelConnection.status.value
            return false to app.getString(
                if (status.phase == TunnelPhase.CONNECTED) {
                    R.string.connection_prepare_failed_kept
                } else {
                    R.string.connection_failed
                },
            )
        }
    }

    /**
     * Set by every sign-in path and by a restored session; once true, firewallTestUpdateState
     * stops changing the firewall bypass mode setting.
     */
    private var authenticationStarted = false
    /**
     * The coroutine running signInAutoStart, captured from its own context so cancelAutoSignIn can
     * cancel it.
     */
    private var autoSignInJob: Job? = null
    /**
     * Lets fetchBackups skip a new request while the previous one is still active.
     */
    private var backupFetchJob: Job? = null
    /**
     * Assigned once by firewallTestStart and never reset in this class, so the reachability test
     * runs at most once per view model; later calls return early and signInAutoStart joins the
     * same job.
     */
    private var connectivityJob: Job? = null
    /**
     * Background recovery started by recoverEndedGuestSession when a signed-out guest's tunnel
     * could not be stopped; only one is started while another is active.
     */
    private var guestRecoveryJob: Job? = null
    /**
     * The dashboard and the details screen each report visibility separately; the public IP lookup
     * stays visible while either flag is true.
     */
    private var dashboardPublicIpVisible = false
    private var detailsPublicIpVisible = false
    /**
     * Makes the next refreshAccountOnResume reload even within 30 seconds of the previous refresh;
     * cleared when that refresh starts.
     */
    private var forceAccountRefresh = false
    /**
     * SystemClock.elapsedRealtime of the last refresh whose result was applied; it starts at 0, so
     * the first resume refresh runs unless the device booted less than 30 seconds ago.
     */
    private var lastAccountRefresh = 0L
    /**
     * Baseline the candidate snapshot is compared with to detect unsaved edits; reset whenever an
     * edit starts, is saved or is cleared.
     */
    internal var originalCandidate: SerializableSnapshotConfig? = null
    /**
     * Set before signing out a converted or ended guest so the sign-in screen can favor an
     * existing account; cleared by a successful sign-in or guest start, or when the converted
     * guest's sign-out fails.
     */
    var preferExistingLogin: Boolean = false
        private set
    /**
     * True while a problem report is uploading; read and written only while holding the
     * app.tunnelConnection monitor, and it blocks capture start, capture deletion and undo during
     * the upload.
     */
    private var reportUploading = false

    /**
     * Cast to MainApplication because the tunnel connection, journeys, diagnostics and signed-in
     * uid all live on the application object.
     */
    val app = getApplication<Application>().applicationContext as MainApplication

    internal val _uiState = MutableStateFlow(UiModelAppState())
    val uiState: StateFlow<UiModelAppState> = _uiState.asStateFlow()

    /**
     * Set only when signup succeeded but the automatic sign-in after it did not, carrying the
     * normalized username and the failure text.
     */
    private val _registrationResult = MutableStateFlow<UiRegistrationResult?>(null)
    val registrationResult: StateFlow<UiRegistrationResult?> = _registrationResult.asStateFlow()

    /**
     * Taken from the singleton but kept as a var so it can be replaced after construction.
     */
    var appConfig: SingletonAppConfig = SingletonAppConfig.getInstance()
    internal var logger: SingletonLogger = SingletonLogger.getInstance()

    // Initialize services
    private val staticNodes: SingletonStaticNodes = dependencies.staticNodes
    private val destinationHints = dependencies.destinationHints
    internal val shortestPaths: SingletonShortest get() = dependencies.shortest
    internal val staticNodeCatalog: SingletonStaticNodes get() = staticNodes
    internal val destinationCatalog: SingletonDestinationHints get() = destinationHints
    private val signUpService = dependencies.signUp
    internal val signInService = dependencies.signIn
    /**
     * Created directly rather than taken from dependencies.
     */
    internal val signOutService = UiServiceSignOut()
    private val userInfoService = dependencies.userInfo
    private val jniWrapper = JniWrapper.getInstance()

    internal val rttCheck = dependencies.rtt
    /**
     * A report service from dependencies is used when present; otherwise one is built on the JNI
     * wrapper and logger.
     */
    private val problemReportService = dependencies.report ?: UiServiceProblemReport(jniWrapper, logger)
    /**
     * Keeps the report draft in the app's no-backup directory; sending goes through
     * problemReportSubmit, which refuses while a capture is active or another upload runs.
     */
    val problemReport = ProblemReportWorkflow(
        scope = viewModelScope,
        store = FileReportStore(File(app.noBackupFilesDir, "problem-report.json")),
        send = { report, progress ->
            problemReportSubmit(report.title, report.description, report.attachLogs, report.attachPackets, progress)
        },
    )
    private val creditsBillingService = dependencies.billing

    /** Credits billing state for the UI. */
    val creditsBillingState: StateFlow<CreditsBillingState> = creditsBillingService.state

    /**
     * Serializes changes to the stored snapshot list (select, save, delete, restore) so two
     * writers cannot overwrite each other's file contents.
     */
    internal val snapshotMutex = Mutex()

    // Tunnel connection progress
    private val connectionChangeMutex = Mutex()
    /**
     * Written by prepareRoute's candidate callback and reset to null in applyConnection's finally
     * block, so no stale progress outlives a change.
     */
    internal val _connectionProgress = MutableStateFlow<ConnectionChangeProgress?>(null)

    /** Connection progress for the current connect/disconnect transition. */
    internal val connectionProgress: StateFlow<ConnectionChangeProgress?> = _connectionProgress.asStateFlow()
    /**
     * Keeps refreshUserInfo calls from overlapping; an ended guest session found during a refresh
     * takes connectionChangeMutex while this lock is still held.
     */
    private val accountRefreshMutex = Mutex()
    /**
     * Holds a message shown when an account refresh or guest recovery fails; cleared by a
     * successful refresh applied to the current user.
     */
    internal val _accountRefreshError = MutableStateFlow<String?>(null)
    val accountRefreshError: StateFlow<String?> = _accountRefreshError.asStateFlow()
    /**
     * Filled by signInAutoStart with the value computed by SignInAutoStart on the IO dispatcher.
     */
    var suggestedUsername: String = ""
    private val _signInNotice = MutableStateFlow<String?>(null)

    /** One-shot notice surfaced on the sign-in screen. */
    val signInNotice: StateFlow<String?> = _signInNotice.asStateFlow()


    /**
     * Set when a guest start fails with a captcha challenge; cleared when a new guest start
     * begins, after forgetting the guest, and on any synced sign-in.
     */
    private val _guestCaptchaUsername = MutableStateFlow<String?>(null)

    /** Username for which a captcha challenge was shown and not yet completed. */
    val guestCaptchaUsername: StateFlow<String?> = _guestCaptchaUsername.asStateFlow()

    // Set while a guest account's setup is still pending.
    internal val _guestSetupPending = MutableStateFlow(false)
    /**
     * Raised by a successful guest start and lowered by a normal sign-in or by consumeGuestSetup.
     */
    val guestSetupPending: StateFlow<Boolean> = _guestSetupPending.asStateFlow()

    // Current connection change, if any
    internal val _connectionChange = MutableStateFlow<ConnectionChange?>(null)
    /**
     * Written only after a successful applyConnection that changed the active snapshot; undo and
     * dismiss clear it.
     */
    val connectionChange: StateFlow<ConnectionChange?> = _connectionChange.asStateFlow()

    // Whether the snapshot list has been loaded
    private val _snapshotsLoaded = MutableStateFlow(false)
    /**
     * Turns true once loadSnapshots has applied the file contents, letting screens tell "no
     * snapshots" apart from "not loaded yet".
     */
    val snapshotsLoaded: StateFlow<Boolean> = _snapshotsLoaded.asStateFlow()

    // Node list display options (filter and sort), read from preferences.
    private val nodePreferences = app.getSharedPreferences("node_selection", android.content.Context.MODE_PRIVATE)
    /**
     * Missing values fall back to an empty query and "RTT_ASC" sorting; the null checks cover
     * getString returning null.
     */
    private val _nodeListOptions = MutableStateFlow(
        NodeListOptions(
            query = nodePreferences.getString("query", "") ?: "",
            sort = nodePreferences.getString("sort", "RTT_ASC") ?: "RTT_ASC"
        )
    )
    val nodeListOptions: StateFlow<NodeListOptions> = _nodeListOptions.asStateFlow()

    // IDs of the servers the user has starred.
    private val _favoriteServers = MutableStateFlow(
        nodePreferences.getStringSet("favorite_servers", emptySet()).orEmpty()
            .mapNotNull { it.toIntOrNull() }.toSet()
    )
    val favoriteServers: StateFlow<Set<Int>> = _favoriteServers.asStateFlow()

    // Destination names the user has starred.
    private val _favoriteDestinations = MutableStateFlow(
        nodePreferences.getStringSet("favorite_destinations", emptySet()).orEmpty().toSet()
    )
    val favoriteDestinations: StateFlow<Set<String>> = _favoriteDestinations.asStateFlow()
    // List of available snapshots
    internal val _availableSnapshots = MutableStateFlow<List<SerializableSnapshotConfig>>(emptyList())

    /** Server-supplied snapshots. */
    val availableSnapshots: StateFlow<List<SerializableSnapshotConfig>> = _availableSnapshots.asStateFlow()

    // Currently active snapshot
    internal val _activeSnapshot = MutableStateFlow<SerializableSnapshotConfig?>(null)
    val activeSnapshot: StateFlow<SerializableSnapshotConfig?> = _activeSnapshot.asStateFlow()

    // Public IP lookup and tracking
    private val publicIpApi = PublicIpApi()
    /**
     * A fetch function from dependencies takes precedence over the real API call; failures are
     * only logged, with the exception class name and message.
     */
    internal val publicIpController = PublicIpController(
        scope = viewModelScope,
        fetch = dependencies.publicIpFetch ?: publicIpApi::fetch,
        onFailure = { error ->
            logger.w(
                "public_ip",
                "MUDEXP_00346: IP lookup failed: ${error::class.java.simpleName}: ${error.message}",
            )
        },
    )
    val publicIpState: StateFlow<PublicIpState> = publicIpController.state

    /**
     * Supplies the default context and fetch functions for the diagnostics below when dependencies
     * provide none.
     */
    private val diagnosticProbe = AndroidDiagnosticProbe(app)
    /**
     * The context lambda runs on each check, so it always sees the tunnel status of that moment
     * rather than the status at construction.
     */
    internal val connectionDiagnostics = ConnectionDiagnostics(
        scope = viewModelScope,
        context = {
            (dependencies.diagnosticContext ?: diagnosticProbe::contextFor)(app.tunnelConnection.status.value)
        },
        fetch = dependencies.diagnosticFetch ?: diagnosticProbe::fetch,
        onComplete = { findings ->
            findings.forEach { finding ->
                val detail = finding.detail?.let { ": $it" }.orEmpty()
                logger.i(
                    "connection_diagnostics",
                    "${finding.check}: ${finding.outcome} ${finding.code}$detail",
                )
            }
        },
    )
    /**
     * Both the public IP lookup and the diagnostics re-run whenever the observer reports a network
     * change; the observer is closed in onCleared.
     */
    private val publicIpNetworks = PublicIpNetworkObserver(app) {
        publicIpController.networkChanged()
        connectionDiagnostics.networkChanged()
    }

    /** Candidate snapshot section during browsing, before activation. */
    internal val _candidateSnapshot = MutableStateFlow<SerializableSnapshotConfig?>(null)
    val candidateSnapshot: StateFlow<SerializableSnapshotConfig?> = _candidateSnapshot.asStateFlow()

    // Static node list, starting with the Auto entry.
    internal val _staticNodeList = MutableStateFlow<List<SerializableStaticNodeInfo>>(
        listOf(SerializableStaticNodeInfo("Auto"))
    )
    val staticNodeList: StateFlow<List<SerializableStaticNodeInfo>> = _staticNodeList.asStateFlow()

    // RTT-specific settings
    internal val _rttSettings = MutableStateFlow(SerializableRttSettings())
    val rttSettings: StateFlow<SerializableRttSettings> = _rttSettings.asStateFlow()

    // Packet capture Info
    private val _packetCaptureInfo = MutableStateFlow(PacketCaptureInfo())

    /** Android-observed packet-capture readiness and saved-file status. */
    internal val packetCaptureInfo: StateFlow<PacketCaptureInfo> = _packetCaptureInfo.asStateFlow()
    /**
     * The recording path matches the file refreshPacketCapture measures; deleted captures are
     * handled through the cache directory and deletion tokens.
     */
    private val captureFiles = PacketCaptureFiles(
        recording = java.io.File(app.filesDir, "welvilin.pcap"),
        cache = app.cacheDir,
    )

    /**
     * Replaced only after a fetch returns status 200 with a backup list; a failed fetch keeps the
     * previous list and sets backupError.
     */
    private val _backupList = MutableStateFlow<List<SerializableBackupItem>>(emptyList())
    val backupList: StateFlow<List<SerializableBackupItem>> = _backupList.asStateFlow()

    /** True while a backup fetch is in flight. */
    private val _isLoadingBackups = MutableStateFlow(false)
    val isLoadingBackups: StateFlow<Boolean> = _isLoadingBackups.asStateFlow()

    private val _backupError = MutableStateFlow<String?>(null)
    val backupError: StateFlow<String?> = _backupError.asStateFlow()

    /** User info (balance, account status, etc.), available when signed in. */
    internal val _userInfo = MutableStateFlow<SerializableUserInfoUser?>(null)
    val userInfo: StateFlow<SerializableUserInfoUser?> = _userInfo.asStateFlow()

    /**
     * Tolerates unknown keys and lenient syntax in backup list and backup payload responses.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * These three calls each launch a coroutine and return at once; snapshots, static nodes and
     * RTT settings load in the background.
     */
    init {
        loadSnapshots()
        loadStaticNodes()
        initializeRttSettings()
    }

    /**
     * Kotlin runs property initializers and init blocks in the order they are written, so this
     * launch starts after the first init block and before the second one. sessionReady is set to
     * true whether or not a session is restored.
     */
    private var initialUserInfoLoad: Job? = viewModelScope.launch {
        // Both sources are read first: the last sign-in response and the cached user info file,
        // which only counts when its status was 200.
        val signInData = signInService.getLatestSignInData()
        val userInfoData = loadUserInfoFromFile()
        // restorableSession decides from the saved account, the response status, the live and
        // saved uids and whether the tunnel runs; null means nothing is restored.
        val restoredUid = restorableSession(
            account = signInData?.user,
            responseStatus = signInData?.status ?: 0,
            liveSessionUid = app.signedInUid,
            savedSessionUid = savedState["signed_in_uid"],
            tunnelActive = app.isWelvilinServiceRunning(),
        )
        // A restored session counts as authentication, so the firewall test will no longer change
        // the bypass setting.
        if (restoredUid != null) {
            authenticationStarted = true
            // Cached user info is used only when its uid and username match the restored session;
            // the guest flag is kept if either side says guest, so a cached non-guest record for a
            // restored guest still shows as guest.
            _userInfo.value = userInfoData
                ?.takeIf { it.uid == restoredUid.uid && it.username == restoredUid.username }
                ?.let { it.copy(guest = restoredUid.guest || it.guest) }
                ?: restoredUid.toUserInfo()
            updateSignInData(signInData)
            prepareAccountConnection(signInData)
        }
        // Raised in both cases, so screens waiting on sessionReady continue even when no session
        // was restored.
        _uiState.update { it.copy(sessionReady = true) }
    }

    init {
        // The info card flags default to true, so each card shows until it is dismissed and its
        // flag is saved as false.
        val preferences = PreferenceManager.getDefaultSharedPreferences(app.applicationContext)

        // Reflect the current tunnel status and the info card preferences in uiState
        _uiState.update { it.copy(
            vpnStatus = app.tunnelConnection.status.value,
            showDataSavingInfoCard = preferences.getBoolean("showDataSavingInfoCard", true),
            showBatteryOptimizationInfoCard = preferences.getBoolean("showBatteryOptimizationInfoCard", true),
            showDestinationHintExplanation = preferences.getBoolean("showDestinationHintExplanation", true),
        ) }
        // Sets the data saver and battery optimization flags before any screen reads uiState.
        refreshSystemRestrictions()

        // Watch tunnel connection status
        viewModelScope.launch {
            // Mirrors every tunnel status update into uiState for the lifetime of the view model.
            app.tunnelConnection.status.collect { status ->
                _uiState.update { it.copy(vpnStatus = status) }
            }
        }

        // Re-check the public IP and diagnostics when the connection state or the active snapshot changes
        viewModelScope.launch {
            // distinctUntilChanged reduces the status to connected or not, so only those
            // transitions or a new active snapshot trigger a re-check; combine also emits the
            // starting pair, so one check happens at start.
            combine(
                app.tunnelConnection.status.map { it.phase == TunnelPhase.CONNECTED }.distinctUntilChanged(),
                activeSnapshot,
            ) { connected, snapshot ->
                Pair(connected, snapshot)
            }.collect {
                publicIpController.networkChanged()
                connectionDiagnostics.networkChanged()
            }
        }
        // After a purchase the billing service can ask for the account to be reloaded, which
        // refreshes balance and paid access.
        creditsBillingService.setUserInfoRefreshCallback { refreshUserInfo() }
    }

    /**
     * The route state for the active snapshot comes straight from the shortest-path service;
     * connection checks compare it with the snapshot they expect.
     */
    internal val automaticRouteState: StateFlow<AutomaticRouteState> = dependencies.shortest.activeRouteState

    /**
     * Called once the screen has handled the pending guest setup, so it is not shown again.
     */
    fun consumeGuestSetup() {
        _guestSetupPending.value = false
    }

    /**
     * Hides the undo offer without changing the connection.
     */
    fun dismissConnectionChange() {
        _connectionChange.value = null
    }

    /**
     * Read from the state flow, so both getters return the current values rather than the
     * preference file's.
     */
    val nodeSearchQuery: String get() = _nodeListOptions.value.query
    val nodeSort: String get() = _nodeListOptions.value.sort

    /**
     * The flow updates immediately; apply writes the preferences in the background.
     */
    fun saveNodeListOptions(query: String, sort: String) {
        _nodeListOptions.value = NodeListOptions(query, sort)
        nodePreferences.edit().putString(KEY_NODE_QUERY, query).putString(KEY_NODE_SORT, sort).apply()
    }

    /**
     * Parsed on every read; an empty preference splits to one empty string that toIntOrNull drops,
     * so "" gives an empty list and "7,3" gives [7, 3].
     */
    val recentServers: List<Int>
        get() = nodePreferences.getString(KEY_RECENT_SERVERS, "")
            .orEmpty()
            .split(",")
            .mapNotNull { it.toIntOrNull() }

    /**
     * Malformed or missing JSON gives an empty list rather than an error.
     */
    val recentDestinations: List<String>
        get() = runCatching {
            Json.decodeFromString<List<String>>(nodePreferences.getString(KEY_RECENT_DESTINATIONS, "[]") ?: "[]")
        }.getOrDefault(emptyList())

    /**
     * add returns false when the sid is already present, so the same call removes it; toggling 5
     * in {3, 5} leaves {3}.
     */
    fun toggleFavoriteServer(sid: Int) {
        val next = _favoriteServers.value.toMutableSet()
        if (!next.add(sid)) {
            next.remove(sid)
        }
        // A read-only copy is published and saved, so later changes to the mutable set cannot
        // reach the flow.
        val updated = next.toSet()
        _favoriteServers.value = updated
        nodePreferences.edit().putStringSet(KEY_FAVORITE_SERVERS, updated.map { it.toString() }.toSet()).apply()
    }

    /**
     * Same add-or-remove toggle as favorite servers, stored as plain strings.
     */
    fun toggleFavoriteDestination(key: String) {
        val next = _favoriteDestinations.value.toMutableSet()
        if (!next.add(key)) {
            next.remove(key)
        }
        val updated = next.toSet()
        _favoriteDestinations.value = updated
        nodePreferences.edit().putStringSet(KEY_FAVORITE_DESTINATIONS, updated).apply()
    }

    /**
     * Called after a successful save; free VPN snapshots are not recorded in the recent lists.
     */
    private fun rememberConnection(snapshot: SerializableSnapshotConfig) {
        if (snapshot.freeVpnServer != null) return
        // The primary server counts unless it is "Auto" or has no positive sid; the secondary
        // counts only when the snapshot uses one and it passes the same checks.
        val sids = listOf(
            snapshot.selectedPrimaryServer?.takeIf { it.location != "Auto" && it.sid > 0 },
            snapshot.selectedSecondaryServer
                ?.takeIf { snapshot.usesSecondaryServer && it.location != "Auto" && it.sid > 0 },
        ).filterNotNull().map { it.sid }
        // Destinations are remembered as "iid:rid:location" only when automatic routes are in use.
        val destination = snapshot.destinationHint
            ?.takeIf { snapshot.requiresAutomaticRoutes }
            ?.let { "${it.iid}:${it.rid}:${it.location}" }
        // New entries go first, duplicates keep their first position and the list is cut to five:
        // saved "4,9,2,8,1" plus sids [9, 6] becomes "9,6,4,2,8".
        nodePreferences.edit()
            .putString(
                KEY_RECENT_SERVERS,
                (sids + recentServers).distinct().take(5).joinToString(","),
            )
            .putString(
                KEY_RECENT_DESTINATIONS,
                Json.encodeToString(
                    (listOfNotNull(destination) + recentDestinations).distinct().take(5),
                ),
            )
            .apply()
    }

    /**
     * Compares the current candidate with its baseline by equals, so undoing an edit by hand
     * counts as unchanged.
     */
    fun hasUnsavedSnapshotChanges(): Boolean =
        _candidateSnapshot.value != originalCandidate

    /**
     * Starts from the active snapshot, or a default configuration when none is active, and uses
     * the same value as baseline so nothing counts as changed yet.
     */
    fun startQuickConnectionEdit() {
        val baseline = _activeSnapshot.value ?: SerializableSnapshotConfig()
        originalCandidate = baseline
        _candidateSnapshot.value = baseline
    }

    /**
     * dashboard selects which screen's flag changes; the controller is told the combined
     * visibility each time.
     */
    fun setPublicIpVisible(visible: Boolean, dashboard: Boolean = false) {
        if (dashboard) {
            dashboardPublicIpVisible = visible
        } else {
            detailsPublicIpVisible = visible
        }
        publicIpController.setVisible(detailsPublicIpVisible || dashboardPublicIpVisible)
    }

    /**
     * Asks the controller for a new lookup without changing visibility.
     */
    fun refreshPublicIp() {
        publicIpController.refresh()
    }

    /**
     * Closes the network observer, then calls captureFiles.discardDeleted under the
     * app.tunnelConnection monitor, the same lock every capture file operation here takes.
     */
    override fun onCleared() {
        publicIpNetworks.close()
        synchronized(app.tunnelConnection) { captureFiles.discardDeleted() }
        super.onCleared()
    }

    /**
     * Runs only while the tunnel is stopped and no preparation for the active snapshot is already
     * in progress; the second argument is passed as true, as awaitPreparedConnectionRoute does.
     */
    fun recalculateAutomaticRoutes() {
        if (!app.isWelvilinServiceRunning() &&
            !automaticRouteState.value.phaseFor(_activeSnapshot.value).isPreparing()
        ) {
            dependencies.shortest.refreshActiveSnapshot(_activeSnapshot.value, true)
        }
    }

    /**
     * Returns null unless snapshot is still the active one, the route state holds routes for it
     * and path is one of them; the route's sids are resolved against the static node list and the
     * draft must pass validateConnectionSettings.
     */
    private fun recommendedRouteDraft(
        snapshot: SerializableSnapshotConfig,
        path: ShortestPathEntry,
    ): SerializableSnapshotConfig? {
        if (_activeSnapshot.value != snapshot) return null
        val routes = automaticRouteState.value.routesFor(snapshot) ?: return null
        if (routes.paths?.contains(path) != true) return null
        return snapshot.withRecommendedRoute(path) { sid ->
            staticNodes.getStaticNodes()
                .firstOrNull { it.sid == sid }
                ?.let { node ->
                    SerializableStaticNodeInfo(node.location, node.sid, ip = node.ip, privateIP = node.privateIP)
                }
        }
            ?.takeIf { validateConnectionSettings(it).first }
    }

    /**
     * Lets the UI offer review only when the tunnel is stopped and a valid draft can be built for
     * this path.
     */
    fun canReviewRecommendedRoute(
        snapshot: SerializableSnapshotConfig,
        path: ShortestPathEntry,
    ): Boolean = !app.isWelvilinServiceRunning() && recommendedRouteDraft(snapshot, path) != null

    fun startReviewingRecommendedRoute(
        snapshot: SerializableSnapshotConfig,
        path: ShortestPathEntry,
    ): Boolean {
        // Only loads the recommended route into the pre-save editor; it does not start a connection.
        if (app.isWelvilinServiceRunning()) return false
        // The unmodified snapshot becomes the baseline, so the loaded draft shows as an unsaved
        // change until it is saved.
        val draft = recommendedRouteDraft(snapshot, path) ?: return false
        originalCandidate = snapshot
        _candidateSnapshot.value = draft
        return true
    }

    /**
     * Reads the snapshot file on the IO dispatcher, applies it on the main thread, and only then
     * marks the list loaded and refreshes the route for the active snapshot.
     */
    fun loadSnapshots() = viewModelScope.launch(Dispatchers.IO) {
        SerializableSnapshot.loadFromFile(app).also {
            val snapshots = if (it.snapshots.isNotEmpty()) it.snapshots else emptyList()

            withContext(Dispatchers.Main) { applyLoadedSnapshots(snapshots, it) }
            _snapshotsLoaded.value = true
            dependencies.shortest.refreshActiveSnapshot(_activeSnapshot.value)
        }
    }

    /**
     * Runs NonCancellable so a started save always finishes publishing and refreshing routes even
     * if the caller is cancelled. Returns false when the file could not be written, leaving
     * in-memory state unchanged.
     */
    internal suspend fun persistSnapshots(
        snapshots: List<SerializableSnapshotConfig>,
        activeSnapshotId: String?,
        preparedRoute: AutomaticRouteState? = null,
    ) = withContext(NonCancellable) {
        val saved = SerializableSnapshot.saveToFile(
            context = app,
            snapshotData = SerializableSnapshot(
                snapshots = snapshots,
                activeSnapshotId = activeSnapshotId,
            ),
        )
        if (!saved) {
            return@withContext false
        }

        withContext(Dispatchers.Main) {
            // The package-level helper publishes the new list and active id on the main thread, so
            // _activeSnapshot is current for the route decision that follows.
            net.welvilin.vpn.ng.ui_model.persistSnapshots(this@UiModelAppView, snapshots, activeSnapshotId)
        }
        // A prepared route is only reused when it belongs to the now active snapshot
        if (
            preparedRoute == null ||
            preparedRoute.snapshot != _activeSnapshot.value ||
            !preparedRoute.isReadyFor(_activeSnapshot.value)
        ) {
            // A prepared route that belongs to another snapshot, or is not ready, is dropped and
            // the route for the active snapshot is measured again.
            dependencies.shortest.refreshActiveSnapshot(_activeSnapshot.value)
        } else {
            dependencies.shortest.activatePrepared(preparedRoute)
        }
        // Tells the rest of the app the stored configuration changed, after the file and the
        // in-memory state agree.
        dependencies.configChanged(app)
        true
    }

    /**
     * Joins each step, so the list is rebuilt only after the node fetch has finished.
     */
    fun refreshServerList() = viewModelScope.launch {
        staticNodes.fetchStaticNodes().join()
        loadStaticNodes().join()
    }

    /**
     * Each node's average RTT and standard deviation are read from the JNI wrapper by sid when the
     * list is built; later measurements show only after another load.
     */
    fun loadStaticNodes() = viewModelScope.launch(Dispatchers.IO) {
        staticNodes.getStaticNodes()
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
            withContext(Dispatchers.Main) { applyStaticNodeList(splittedNodes) }
        }
    }

    /**
     * Ignored while the tunnel runs. return@launch leaves the coroutine from inside withLock,
     * which still releases the lock; a null snapshot passes a null active id.
     */
    fun selectSnapshot(snapshot: SerializableSnapshotConfig?) = viewModelScope.launch(Dispatchers.IO) {
        snapshotMutex.withLock {
            if (app.isWelvilinServiceRunning()) return@launch

            persistSnapshots(_availableSnapshots.value, snapshot?.id)
        }
    }

    /**
     * The new empty config is both candidate and baseline, so it counts as unchanged until edited.
     */
    fun startNewSnapshot() {
        val candidate = SerializableSnapshotConfig()
        originalCandidate = candidate
        _candidateSnapshot.value = candidate
    }

    /**
     * An unknown id sets both candidate and baseline to null, which closes the editor.
     */
    fun startEditingSnapshot(snapshotId: String) {
        val candidate = _availableSnapshots.value.firstOrNull { it.id == snapshotId }
        originalCandidate = candidate
        _candidateSnapshot.value = candidate
    }

    /**
     * Clears both values so hasUnsavedSnapshotChanges reports false afterwards.
     */
    fun clearCandidateSnapshot() {
        _candidateSnapshot.value = null
        originalCandidate = null
    }

    /**
     * Edits are dropped while the tunnel status does not allow editing; with no candidate open,
     * the update leaves null in place.
     */
    fun updateCandidateSnapshotField(updater: (SerializableSnapshotConfig) -> SerializableSnapshotConfig) {
        if (!app.tunnelConnection.status.value.canEdit) return
        _candidateSnapshot.update { it?.let(updater) }
    }

    /**
     * Same edit guard as updateCandidateSnapshotField, replacing only the selected apps.
     */
    fun updateCandidateSnapshotSelectedApps(apps: Set<SerializableSnapshotAppSelection>) {
        if (!app.tunnelConnection.status.value.canEdit) return
        _candidateSnapshot.update { it?.copy(selectedApps = apps) }
    }

    /**
     * Runs on IO under snapshotMutex; returns false with a message when the tunnel runs,
     * validation fails or the file write fails, and true with an empty message after saving.
     */
    suspend fun saveSnapshot(
        snapshot: SerializableSnapshotConfig,
        prepared: AutomaticRouteState?,
    ): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        snapshotMutex.withLock {
            if (app.isWelvilinServiceRunning()) {
                return@withLock Pair(false, app.getString(R.string.connection_disconnect_to_edit))
            }
            val validation = validateConnectionSettings(snapshot)
            if (!validation.first) {
                return@withLock validation
            }
            // Only a blank name is replaced; any other name is kept even if another snapshot uses
            // it.
            val savedSnapshot = if (snapshot.name.isBlank()) {
                // Use the default name, or the first free numbered name when another snapshot already has it.
                val name = if (_availableSnapshots.value.any {
                        it.id != snapshot.id && it.name == app.getString(R.string.connection_default_name)
                    }
                ) {
                    // Tries numbered names from 2 upwards; if the default name and the names for 2
                    // and 3 are taken by other snapshots, the name for 4 is used.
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

            // Replaces the snapshot with the same id in place, or appends it when the id is new.
            val snapshots = _availableSnapshots.value.toMutableList()
            val index = snapshots.indexOfFirst { it.id == savedSnapshot.id }
            if (index < 0) {
                snapshots.add(savedSnapshot)
            } else {
                snapshots[index] = savedSnapshot
            }
            // The prepared route is kept only when it was prepared for exactly this snapshot, and
            // is re-pointed at the saved copy so it can still match the new active snapshot after
            // a rename.
            val preparedUpdate = prepared
                ?.takeIf { it.snapshot == snapshot }
                ?.copy(snapshot = savedSnapshot)

            // The saved snapshot becomes active; only on success is it recorded as recent and made
            // the editor's new baseline.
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

    /**
     * Refused while the tunnel runs; runs on IO under snapshotMutex.
     */
    fun deleteSnapshot(snapshot: SerializableSnapshotConfig): Job =
        viewModelScope.launch(Dispatchers.IO) {
            snapshotMutex.withLock {
                if (app.isWelvilinServiceRunning()) {
                    return@withLock
                }
                val remaining = _availableSnapshots.value.filter { it.id != snapshot.id }
                // Move the active selection to the first remaining snapshot when the active one is deleted.
                val activeId = if (_activeSnapshot.value?.id == snapshot.id) {
                    remaining.firstOrNull()?.id
                } else {
                    _activeSnapshot.value?.id
                }
                // The editor closes only when the file was written and it was editing the deleted
                // snapshot.
                if (persistSnapshots(remaining, activeId)) {
                    if (_candidateSnapshot.value?.id == snapshot.id) {
                        clearCandidateSnapshot()
                    }
                }
            }
        }

    /**
     * A second call returns at once because the job reference is kept after the test completes.
     */
    fun firewallTestStart() {
        if (connectivityJob != null) {
            return
        }
        // inited stays false while testing and turns true once a result is published.
        firewallTestUpdateState("Testing", false)

        connectivityJob = viewModelScope.launch {
            val testPassed = firewallTestMain()
            firewallTestUpdateState(if (testPassed) "Success" else "Failed", true)
            // After the test, whatever its result, node and destination hint fetches are started
            // without waiting for them.
            staticNodes.fetchStaticNodes()
            destinationHints.fetchDestinationHints()
        }
    }

    /**
     * Only "Success" and "Failed" change the bypass setting, and only before authentication has
     * started: a failed reachability test turns bypass mode on, a passed one turns it off.
     */
    private fun firewallTestUpdateState(status: String, inited: Boolean) {
        if (!authenticationStarted && status == "Success") {
            appConfig.setFirewallBypassModeEnabled(false)
        } else if (!authenticationStarted && status == "Failed") {
            appConfig.setFirewallBypassModeEnabled(true)
        }
        _uiState.update { state ->
            state.copy(
                firewallTestInited = inited,
                firewallTestState = status,
            )
        }
    }

    /**
     * Runs two checks in order, a TCP connect and then an HTTP request; the first failure ends the
     * diagnostics attempt with its reason and returns false.
     */
    private suspend fun firewallTestMain(): Boolean = withContext(Dispatchers.IO) {
        val diagnostics = app.onboardingDiagnostics
        val attempt = diagnostics.begin(JourneyStage.SERVICE_REACHABILITY)
        try {
            // Tests can inject their own port check; otherwise a plain TCP connect is used.
            val portFailure = dependencies.reachabilityPort ?: ::firewallTestPortFailure
            // The fixed address gives a host and port pair; the TCP connect is given a 3000 ms
            // timeout.
            val reason = SingletonAppConfig.fixedAddress("203.0.113.10", 10009).let { (host, port) -> portFailure(host, port, 3000) }
            if (reason != null) {
                logger.w("firewall_test", "MUDEXP_00100: Service reachability check failed: $reason")
                attempt.finish(JourneyOutcome.FAILED, reason)
                return@withContext false
            }
            val request = Request.Builder().url("https://service.example/api/reqheaders").build()
            // The HTTP client comes from dependencies, so another client can be supplied; a
            // response that is not successful finishes the attempt with its status code.
            val response = dependencies.reachabilityClient().newCall(request).awaitText()
            if (!response.isSuccessful) {
                logger.w("firewall_test", "MUDEXP_00102: Reachability HTTP ${response.code}")
                attempt.finish(JourneyOutcome.FAILED, JourneyReason.HTTP_ERROR, response.code)
                return@withContext false
            }
            attempt.finish(JourneyOutcome.SUCCESS, httpStatus = response.code)
            true
        } catch (error: CancellationException) {
            attempt.finish(JourneyOutcome.CANCELLED, JourneyReason.USER_CANCELLED)
            throw error
        } catch (error: Exception) {
            // Other errors are mapped to a journey reason using the current network before being
            // logged.
            val reason = journeyNetworkReason(error, diagnostics.currentNetwork())
            logger.w("firewall_test", "MUDEXP_00103: Reachability check failed: $reason")
            attempt.finish(JourneyOutcome.FAILED, reason)
            false
        }
    }

    /**
     * Returns null when the connection is made; a socket timeout becomes CONNECT_TIMEOUT and other
     * errors are mapped with the current network. The socket is closed either way by use.
     */
    internal fun firewallTestPortFailure(ip: String, port: Int, timeout: Int): JourneyReason? {
        return try {
            Socket().use { it.connect(InetSocketAddress(ip, port), timeout) }
            null
        } catch (error: Exception) {
            if (error is SocketTimeoutException) {
                JourneyReason.CONNECT_TIMEOUT
            } else {
                journeyNetworkReason(error, app.onboardingDiagnostics.currentNetwork())
            }
        }
    }

    /**
     * Returns the signup result even when the following automatic sign-in fails; that failure is
     * reported through registrationResult instead.
     */
    suspend fun signup(
        username: String,
        password: String,
        email: String,
        firewallBypassModeEnabled: Boolean
    ): Pair<Boolean, String> {
        authenticationStarted = true
        val result = signUpService.signup(
            username,
            password,
            email,
            firewallBypassModeEnabled
        )
        if (!result.first) return result
        // The automatic sign-in uses the trimmed lower-case username, so " Alice " signs in as
        // "alice".
        val normalizedUsername = username.trim().lowercase()
        // Any non-cancellation error during the automatic sign-in is logged and treated as a
        // failure with an empty message.
        val signInResult = try {
            signIn(
                username = normalizedUsername,
                password = password,
                rememberMe = true,
                firewallBypassModeEnabled = firewallBypassModeEnabled
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            logger.e("signup", "MUDEXP_00347: Account created but automatic sign-in failed", error)
            false to ""
        }
        if (!signInResult.first) {
            _registrationResult.value = UiRegistrationResult(
                normalizedUsername,
                "${app.getString(R.string.workflow_signup_login_failed)} ${signInResult.second}"
            )
        }
        return result
    }

    fun consumeRegistrationResult() {
        _registrationResult.value = null
    }

    /**
     * Only a successful sign-in clears the guest setup flag and registration result and syncs the
     * account data.
     */
    suspend fun signIn(
        username: String,
        password: String,
        rememberMe: Boolean,
        firewallBypassModeEnabled: Boolean
    ): Pair<Boolean, String> {
        authenticationStarted = true
        val result = signInService.signIn(username, password, rememberMe, firewallBypassModeEnabled)
        if (!result.first) return result
        preferExistingLogin = false
        _guestSetupPending.value = false
        syncSignInData()
        _registrationResult.value = null
        return result
    }

    /**
     * A failed guest start may carry the username whose captcha was shown; a successful one marks
     * guest setup pending.
     */
    suspend fun startGuest(firewallBypassModeEnabled: Boolean): Pair<Boolean, String> {
        authenticationStarted = true
        _guestCaptchaUsername.value = null
        val result = signInService.signInGuestResult(firewallBypassModeEnabled)
        if (!result.success) {
            _guestCaptchaUsername.value = result.captchaUsername
        } else {
            preferExistingLogin = false
            _guestSetupPending.value = true
            syncSignInData()
            _registrationResult.value = null
        }
        return result.asPair()
    }

    /**
     * A successful link forces the next resume refresh, so the converted account is reloaded when
     * the user comes back.
     */
    suspend fun guestConversionLink(): Pair<Boolean, String> {
        val result = signInService.guestConversionLink()
        if (result.first) {
            forceAccountRefresh = true
        }
        return result
    }

    /**
     * Only guests can switch; the sign-out makes the sign-in screen prefer the existing login, and
     * a failed sign-out resets that preference.
     */
    suspend fun signInWithConvertedAccount(): Boolean {
        val userInfo = _userInfo.value
        if (userInfo?.guest != true) return false
        preferExistingLogin = true
        val signedOut = signOut()
        if (!signedOut) preferExistingLogin = false
        return signedOut
    }

    /**
     * Runs under connectionChangeMutex: stops the tunnel, deletes the guest account on the server,
     * then signs out locally with signOutLocked, since the lock is already held.
     */
    suspend fun deleteGuestAccount(): Pair<Boolean, String> = connectionChangeMutex.withLock {
        val current = _userInfo.value
        if (current == null || !current.guest) {
            return false to app.getString(R.string.guest_delete_failed)
        }
        if (!stopConnection()) {
            return false to app.getString(R.string.workflow_stop_timeout)
        }
        val (ok, msg) = signInService.deleteGuestAccount()
        if (!ok) return false to msg
        return if (signOutLocked()) {
            true to ""
        } else {
            false to app.getString(R.string.guest_delete_failed)
        }
    }

    /**
     * Refused while signed in; the captcha username is cleared only when forgetting succeeded.
     */
    suspend fun forgetGuest(): Boolean {
        // A signed-in session cannot forget its guest account
        if (_uiState.value.signInIsSignedIn) return false
        val forgotten = signInService.forgetGuest()
        if (forgotten) {
            _guestCaptchaUsername.value = null
        }
        return forgotten
    }

    /**
     * Public entry that takes the connection lock before the shared sign-out steps.
     */
    suspend fun signOut(): Boolean = connectionChangeMutex.withLock { signOutLocked() }

    /**
     * The ended guest counts only while its session generation is still current; if already signed
     * out it matches, otherwise the signed-in user must be that guest with the same uid and
     * username.
     */
    private fun matchesEndedGuest(endedGuest: GuestSessionEnd): Boolean {
        if (AccountSession.guard.current() != endedGuest.generation) return false
        if (!_uiState.value.signInIsSignedIn) return true
        val user = _userInfo.value
        return user != null
            && user.guest
            && user.uid == endedGuest.uid
            && user.username == endedGuest.username
    }

    /**
     * Holds the connection lock, shows the ended-session notice and signs out.
     */
    internal suspend fun recoverEndedGuestSession(endedGuest: GuestSessionEnd) {
        connectionChangeMutex.withLock {
            if (!matchesEndedGuest(endedGuest)) return
            val message = app.getString(R.string.guest_session_ended)
            preferExistingLogin = true
            _signInNotice.value = message
            val signedOut = signOutLocked(endedGuest)
            // If signing out failed and the guest still matches, the notice and stop timeout
            // message are combined, and while the tunnel runs a single background recovery job is
            // started.
            if (!signedOut && matchesEndedGuest(endedGuest)) {
                _accountRefreshError.value = "$message ${
                    app.getString(R.string.workflow_stop_timeout)
                }"
                if (app.isWelvilinServiceRunning()
                    && guestRecoveryJob?.isActive != true
                ) {
                    guestRecoveryJob = viewModelScope.launch {
                        RecoverEndedGuestSession(this@UiModelAppView, endedGuest)()
                    }
                }
            }
        }
    }

    /**
     * Returns false without signing out when the tunnel cannot be stopped or, for an ended guest,
     * when the session no longer matches.
     */
    private suspend fun signOutLocked(
        endedGuest: GuestSessionEnd? = null,
    ): Boolean {
        if (endedGuest != null && !matchesEndedGuest(endedGuest)) return false
        if (!stopConnection()) return false
        // Checked again because stopConnection suspends, and the session can change while it
        // waits.
        if (endedGuest != null && !matchesEndedGuest(endedGuest)) return false
        try {
            // A saved report draft belongs to the signed-out account, so it is removed; failing to
            // remove it is logged and does not stop the sign-out.
            problemReport.clear()
        } catch (_: IOException) {
            logger.w("report", "MUDEXP_00348: Could not remove saved report draft")
        }
        // A normal sign-out always starts a new generation; an ended guest starts one only if its
        // generation is still current, otherwise sign-out is abandoned.
        val generation = if (endedGuest == null) {
            AccountSession.guard.begin()
        } else {
            AccountSession.guard.beginIfCurrent(endedGuest.generation) ?: return false
        }
        // Stop any in-flight initial userinfo fetch from racing
        // the sign-out.
        initialUserInfoLoad?.cancel()
        // The remaining steps run NonCancellable so a begun sign-out is not left half done.
        return withContext(NonCancellable) {
            signOutLockedBody(generation, endedGuest)
        }
    }

    /**
     * Starting a new generation marks any in-flight automatic sign-in result as stale before its
     * job is cancelled.
     */
    fun cancelAutoSignIn() {
        AccountSession.guard.begin()
        autoSignInJob?.cancel()
        signInAutoUpdateTried()
        signInAutoUpdateState("Cancelled")
    }

    /**
     * Automatic sign-in: waits for the connectivity check, tries the stored account and,
     * failing that, a saved guest session whose end may still need to be recovered.
     */
    suspend fun signInAutoStart() {
        // Publishes "SigningIn", then records the running job so cancelAutoSignIn can stop it.
        signInAutoUpdateState("SigningIn")
        autoSignInJob = coroutineContext[Job]
        // Starts the reachability test or reuses the existing one, and waits for it; joining a
        // finished job returns at once.
        firewallTestStart()
        connectivityJob?.join()
        authenticationStarted = true
        suggestedUsername = withContext(Dispatchers.IO) { SignInAutoStart().invoke() }
        // Each attempt gets a new generation; a later cancel or sign-in begins another, which the
        // checks below compare against.
        val generation = AccountSession.guard.begin()
        val signedIn = signInService.signInAuto(generation).first
        // Stops here if the attempt was cancelled while signing in, before any success is
        // published.
        coroutineContext.ensureActive()
        if (signedIn) {
            syncSignInData()
            signInAutoUpdateState("Success")
            signInAutoUpdateTried()
            return
        }
        // With no stored account, a saved guest is checked; its ended session is recovered only if
        // no newer attempt started meanwhile.
        val savedGuest = withContext(Dispatchers.IO) { savedGuest() }
        // A newer sign-in attempt invalidates this generation.
        if (savedGuest && AccountSession.guard.current() == generation) {
            val endedGuestSession = userInfoService.fetchUserInfoResult(generation).endedGuestSession
            if (endedGuestSession != null) {
                recoverEndedGuestSession(endedGuestSession)
            }
        }
        // Still signed in only when the dashboard's "Sign in again" started this: its expired
        // session cannot connect, so sign out to the sign-in form.
        if (_uiState.value.signInIsSignedIn && AccountSession.guard.current() == generation) signOut()
        signInAutoUpdateState("Failed")
        signInAutoUpdateTried()
    }

    /**
     * Requests a disconnect and waits, up to the disconnect timeout, for the tunnel
     * to confirm that it stopped.
     */
    internal suspend fun stopConnection(): Boolean {
        // Returns true at once when the service is not running; otherwise waits for the first
        // inactive status and returns false if the disconnect timeout passes first.
        if (!app.isWelvilinServiceRunning()) return true
        val dependencies = dependencies
        dependencies.requestDisconnect(app)
        return withTimeoutOrNull(dependencies.disconnectTimeoutMillis) {
            app.tunnelConnection.status.first { isTunnelInactive(it) }
            true
        } ?: false
    }

    /** Waits for the route preparation of exactly the chosen snapshot. */
    suspend fun awaitConnectionRoute(): Pair<Boolean, String> {
        // Waits until the route for this exact snapshot is ready or has failed, or the active
        // snapshot changes.
        val snapshot = _activeSnapshot.value
            ?: return false to app.getString(R.string.connection_choose_server)
        val outcome = automaticRouteState.first { state ->
            _activeSnapshot.value != snapshot ||
                state.isReadyFor(snapshot) ||
                state.phaseFor(snapshot) == AutomaticRoutePhase.FAILED
        }
        // A changed active snapshot counts as failure; the message then comes from the failure
        // kind of the last route state seen.
        if (_activeSnapshot.value == snapshot && outcome.isReadyFor(snapshot)) {
            return true to ""
        }
        return false to app.getString(
            when (outcome.failure) {
                RouteFailure.MEASUREMENT -> R.string.route_prepare_measurement_failed
                RouteFailure.SYNC -> R.string.route_prepare_sync_failed
                RouteFailure.ROUTE -> R.string.route_prepare_route_failed
            }
        )
    }

    /**
     * Connects and waits for the tunnel to reach CONNECTED within the connect timeout;
     * on failure the message is the tunnel's own error or a generic one.
     */
    internal suspend fun connectAndAwait(): Pair<Boolean, String> {
        // Needing VPN permission is recorded as a cancelled VPN_PERMISSION stage, and no connect
        // is requested.
        val dependencies = dependencies
        if (dependencies.needsVpnPermission(app)) {
            app.vpnJourney.start(JourneyStage.VPN_PERMISSION)
            app.vpnJourney.finish(JourneyOutcome.CANCELLED, JourneyReason.PERMISSION_DENIED)
            return false to app.getString(R.string.workflow_permission_needed)
        }
        // The connect request is made on the main thread.
        val connecting = withContext(Dispatchers.Main.immediate) { dependencies.requestConnect(app) }
        if (!connecting) return false to app.getString(R.string.connection_failed)
        val snapshot = _activeSnapshot.value
        // A snapshot with a free VPN server uses its own connect timeout instead of the regular
        // one.
        val timeout = if (snapshot?.freeVpnServer != null) {
            dependencies.freeVpnConnectTimeoutMillis
        } else {
            dependencies.connectTimeoutMillis
        }
        // A timeout gives null, so the generic failure message is returned.
        val outcome = withTimeoutOrNull(timeout) { awaitConnectedStatus() }
        return if (outcome?.phase == TunnelPhase.CONNECTED) {
            true to ""
        } else {
            false to (outcome?.error ?: app.getString(R.string.connection_failed))
        }
    }

    /** Applies connection change in strict order and locked against concurrent changes. */
    suspend fun applyConnection(
        snapshot: SerializableSnapshotConfig,
        reconnect: Boolean = false,
        expectedCurrent: SerializableSnapshotConfig? = null,
        trackPreparation: Boolean = true,
    ): Pair<Boolean, String> = connectionChangeMutex.withLock {
        // Undo passes the snapshot it expects to be active; any other change since then makes the
        // undo unavailable.
        if (expectedCurrent != null && _activeSnapshot.value != expectedCurrent) {
            return@withLock false to app.getString(R.string.workflow_undo_unavailable)
        }
        // The active snapshot, the list and the route state from before the change are kept so the
        // restore step can put them back after a failure.
        val previous = _activeSnapshot.value
        val availableSnapshots = _availableSnapshots.value
        val previousRoute = automaticRouteState.value
        // Route state prepared for the snapshot, shared by the change steps.
        val prepared = Ref.ObjectRef<AutomaticRouteState?>()

        try {
            // The step lambdas are passed by the names runConnectionChange declares: validate, an
            // extra route preparation before the stop (only when reconnecting), stop the tunnel,
            // save (with route preparation when still needed), connect, then restore on failure.
            return@withLock runConnectionChange(
                reconnect,
                validate = {
                    if (trackPreparation) app.vpnJourney.start(JourneyStage.VPN_VALIDATE)
                    validateConnectionSettings(snapshot).also { validation ->
                        if (!trackPreparation) return@also
                        if (validation.first) app.vpnJourney.complete() else {
                            app.vpnJourney.finish(JourneyOutcome.FAILED, validationJourneyReason(snapshot))
                        }
                    }
                },
                stop = { stopForReconnect(this@UiModelAppView, reconnect) },
                awaitRoute = { ApplyConnectionPrepare(snapshot, this@UiModelAppView, trackPreparation, prepared)() },
                save = {
                    // The snapshot becomes active only once it has been persisted; a failed save
                    // leaves the previous snapshot and route state in place.
                    ApplyConnectionSave(reconnect, prepared, trackPreparation, this@UiModelAppView, snapshot)()
                },
                connect = { connectWithProgress(this@UiModelAppView) },
                restore = { restoreConnection(previous, snapshot, availableSnapshots, previousRoute) },
            ).also { result ->
                if (result.first && previous != _activeSnapshot.value) {
                    _connectionChange.value =
                        ConnectionChange(previous, _activeSnapshot.value!!)
                }
                // A failed change is closed in the journey as UNKNOWN; earlier steps may already
                // have finished it with a more specific reason.
                if (trackPreparation && !result.first) {
                    app.vpnJourney.finish(JourneyOutcome.FAILED, JourneyReason.UNKNOWN)
                }
            }
        } catch (error: CancellationException) {
            if (trackPreparation) {
                app.vpnJourney.finish(JourneyOutcome.CANCELLED, JourneyReason.USER_CANCELLED)
            }
            throw error
        } catch (error: Exception) {
            if (trackPreparation) {
                app.vpnJourney.finish(JourneyOutcome.FAILED, JourneyReason.UNKNOWN)
            }
            throw error
        } finally {
            // Progress is cleared on success, failure and cancellation alike.
            _connectionProgress.value = null
        }
    }

    /**
     * Maps each route failure kind to its journey reason; awaitConnectionRoute uses the same kinds
     * to pick the message.
     */
    private fun routeJourneyReason(failure: RouteFailure): JourneyReason = when (failure) {
        RouteFailure.MEASUREMENT -> JourneyReason.ROUTE_MEASUREMENT
        RouteFailure.SYNC -> JourneyReason.ROUTE_SYNC
        RouteFailure.ROUTE -> JourneyReason.ROUTE_UNAVAILABLE
    }

    /**
     * Follows validateConnectionSettings: a free VPN snapshot always gives CONFIG_INVALID; missing
     * credits for a paid mode or a server that needs credits gives ACCOUNT_REQUIRED; anything else
     * is CONFIG_INVALID.
     */
    private fun validationJourneyReason(snapshot: SerializableSnapshotConfig): JourneyReason = when {
        snapshot.freeVpnServer != null -> JourneyReason.CONFIG_INVALID
        !isCreditsValid() && snapshot.nodeMode.requiresPaidAccess ||
            !isServerEnabled(snapshot.selectedPrimaryServer) ||
            snapshot.usesSecondaryServer && !isServerEnabled(snapshot.selectedSecondaryServer) -> {
            JourneyReason.ACCOUNT_REQUIRED
        }
        else -> JourneyReason.CONFIG_INVALID
    }

    /**
     * Begins a new VPN journey, applies the snapshot, tells the caller whether it was saved, then
     * waits for its route.
     */
    suspend fun prepareInitialConnection(
        snapshot: SerializableSnapshotConfig,
        onSaved: (Boolean) -> Unit,
    ): Pair<Boolean, String> {
        app.vpnJourney.begin()
        return try {
            val result = applyConnection(
                snapshot = snapshot,
                trackPreparation = true,
            ).also { onSaved(it.first) }
            if (!result.first) return result
            // A successful apply without an active snapshot is treated as invalid configuration.
            val saved = _activeSnapshot.value ?: run {
                app.vpnJourney.finish(JourneyOutcome.FAILED, JourneyReason.CONFIG_INVALID)
                return false to app.getString(R.string.connection_choose_server)
            }
            awaitPreparedConnectionRoute(saved)
        } catch (error: CancellationException) {
            app.vpnJourney.finish(JourneyOutcome.CANCELLED, JourneyReason.USER_CANCELLED)
            throw error
        } catch (error: Exception) {
            app.vpnJourney.finish(JourneyOutcome.FAILED, JourneyReason.UNKNOWN)
            throw error
        }
    }

    /**
     * Records an account gate as a failed validation stage without attempting a connection.
     */
    fun recordConnectionAccountGate() {
        app.vpnJourney.start(JourneyStage.VPN_VALIDATE)
        app.vpnJourney.finish(JourneyOutcome.FAILED, JourneyReason.ACCOUNT_REQUIRED)
    }

    fun cancelConnectionJourney() {
        app.vpnJourney.finish(JourneyOutcome.CANCELLED, JourneyReason.USER_CANCELLED)
    }

    /**
     * Validates the active snapshot and waits for its route without saving anything.
     */
    suspend fun prepareActiveConnection(): Pair<Boolean, String> {
        app.vpnJourney.start(JourneyStage.VPN_VALIDATE)
        try {
            val snapshot = _activeSnapshot.value
                ?: run {
                    app.vpnJourney.finish(JourneyOutcome.FAILED, JourneyReason.CONFIG_INVALID)
                    return false to app.getString(R.string.connection_choose_server)
                }
            val validation = validateConnectionSettings(snapshot)
            if (!validation.first) {
                app.vpnJourney.finish(JourneyOutcome.FAILED, validationJourneyReason(snapshot))
                return validation
            }
            app.vpnJourney.complete()
            return awaitPreparedConnectionRoute(snapshot)
        } catch (exception: CancellationException) {
            app.vpnJourney.finish(JourneyOutcome.CANCELLED, JourneyReason.USER_CANCELLED)
            throw exception
        } catch (exception: Exception) {
            app.vpnJourney.finish(JourneyOutcome.FAILED, JourneyReason.UNKNOWN)
            throw exception
        }
    }

    /**
     * A route already ready returns at once without opening a VPN_ROUTE stage.
     */
    private suspend fun awaitPreparedConnectionRoute(
        snapshot: SerializableSnapshotConfig,
    ): Pair<Boolean, String> {
        val routeState = automaticRouteState.value
        if (routeState.isReadyFor(snapshot)) {
            return true to ""
        }

        app.vpnJourney.start(JourneyStage.VPN_ROUTE)
        // Only start a new route measurement when none is already running for this config.
        if (!routeState.phaseFor(snapshot).isPreparing()) {
            dependencies.shortest.refreshActiveSnapshot(snapshot, true)
        }
        return awaitConnectionRoute().also { (ready, _) ->
            if (ready) app.vpnJourney.complete() else {
                app.vpnJourney.finish(
                    JourneyOutcome.FAILED,
                    routeJourneyReason(automaticRouteState.value.failure),
                )
            }
        }
    }
    /**
     * The offer is cleared first so one change cannot be undone twice; the earlier snapshot is
     * reapplied, reconnecting only if the tunnel is connected now.
     */
    suspend fun undoConnectionChange(change: ConnectionChange): Pair<Boolean, String> {
        _connectionChange.value = null
        val before = change.before
        if (before == null || _activeSnapshot.value != change.after) {
            return false to app.getString(R.string.workflow_undo_unavailable)
        }
        val connected = app.tunnelConnection.status.value.phase == TunnelPhase.CONNECTED
        return applyConnection(before, connected, change.after)
            .also { _connectionChange.value = null }
    }

    /** Forces the next resume refresh to reload the account. */
    fun accountPageOpened() {
        forceAccountRefresh = true
    }

    /** Refreshes the account when the app resumes. Guests and forced refreshes always
     * reload; otherwise a refresh within the last 30 seconds is not repeated. */
    suspend fun refreshAccountOnResume() {
        // Nothing is refreshed while no username is signed in.
        val username = _uiState.value.signInUsername.takeIf { it.isNotBlank() } ?: return
        // Despite its name, this is the current time, compared with the last applied refresh.
        val lastSignIn = SystemClock.elapsedRealtime()
        // Non-guests skip refreshes within 30 seconds unless forced: last refresh at 100 000 ms
        // and now 120 000 ms gives 20 000, so it is skipped.
        if (_userInfo.value?.guest != true && forceAccountRefresh.not() &&
            lastSignIn - lastAccountRefresh < 30_000L
        ) return
        forceAccountRefresh = false
        val (refreshed, _) = refreshUserInfo()
        // Keep the existing view if the signed-in user changed or a sign-in notice
        // appeared while this request was completing in the background.
        if (_uiState.value.signInUsername != username || _signInNotice.value != null) return
        _accountRefreshError.value =
            if (refreshed) null else app.getString(R.string.workflow_account_refresh_failed)
    }

    /** Marks the automatic sign-in update as tried. */
    private fun signInAutoUpdateTried() {
        // Marks the automatic attempt as finished so the screen stops waiting for it.
        _uiState.update {
            it.copy(
                autoLoginTried = true,
            )
        }
    }

    /** Publishes the current automatic sign-in update state. */
    private fun signInAutoUpdateState(message: String) {
        _uiState.update {
            it.copy(
                autoLoginStatus = message,
            )
        }
    }

    /**
     * Resets all sign-in states.
     */
    internal fun signInReset() {
        // Clears the uid in the application, the saved state and uiState; sessionReady stays true,
        // so the screen shows the sign-in form.
        app.signedInUid = null
        savedState.remove<Any?>("signed_in_uid")
        _uiState.update {
            it.copy(
                sessionReady = true,
                autoLoginTried = false,
                autoLoginStatus = "SigningIn",
                signInUsername = "",
                signInIsSignedIn = false,
            )
        }
    }

    /**
     * Retrieves the latest sign-in data
     * and updates user/server data.
     */
    private suspend fun syncSignInData() {
        // Clears notices and captcha state, stops the initial restore from overwriting the new
        // user, and sets user info from the sign-in response before the full refresh.
        val latestSignInData = signInService.getLatestSignInData()
        _signInNotice.value = null
        _guestCaptchaUsername.value = null
        initialUserInfoLoad?.cancel()
        _userInfo.value = latestSignInData?.user?.toUserInfo()
        // Earlier tunnel failures do not carry over to the newly signed-in account.
        app.tunnelConnection.clearFailure()

        updateSignInData(latestSignInData)
        prepareAccountConnection(latestSignInData)

        // Refresh the account in the background.
        viewModelScope.launch {
            refreshUserInfo()
        }
    }

    /**
     * Skipped while the tunnel runs; otherwise refreshes the active route and, for a positive uid,
     * prepares measurements in the background, logging failures.
     */
    private fun prepareAccountConnection(signInData: SerializableSignIn?) {
        if (app.isWelvilinServiceRunning()) return
        dependencies.shortest.refreshActiveSnapshot(_activeSnapshot.value)
        val uid = signInData?.user?.uid?.takeIf { it > 0 } ?: return
        viewModelScope.launch {
            try {
                dependencies.prepareMeasurements(uid)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                logger.w("rtt", "MUDEXP_00349: Initial connection preparation is not ready: ${exception.message}")
            }
        }
    }

    /**
     * signInIsSignedIn follows whether a username is present, so null sign-in data marks the user
     * signed out.
     */
    private fun updateSignInData(serializableSignIn: SerializableSignIn?) {
        dependencies.logAccount(app, serializableSignIn?.user?.username)
        app.signedInUid = serializableSignIn?.user?.uid
        savedState["signed_in_uid"] = app.signedInUid
        _uiState.update {
            it.copy(
                sessionReady = true,
                autoLoginTried = true,
                signInUsername = serializableSignIn?.user?.username.orEmpty(),
                signInIsSignedIn = serializableSignIn?.user?.username != null,
            )
        }
    }

    /**
     * False while user info is null.
     */
    private fun isCreditsValid(): Boolean {
        return _userInfo.value?.hasPaidNodeAccess == true
    }

    /**
     * Case-sensitive substring test on the location name.
     */
    private fun isPbeServer(serverLocation: String): Boolean {
        return serverLocation.contains("PBE")
    }

    // "Auto" and PBE servers are usable without credits
    private fun isServerEnabled(serverInfo: SerializableStaticNodeInfo): Boolean {
        return serverInfo.location == "Auto" || isPbeServer(serverInfo.location) || isCreditsValid()
    }

    /**
     * Free VPN snapshots skip the credit checks; otherwise the primary and then the used secondary
     * server must be enabled, and each message names the refused server's location.
     */
    private fun validateServerSelection(snapshot: SerializableSnapshotConfig): Pair<Boolean, String> {
        if (snapshot.freeVpnServer != null) {
            return true to ""
        }
        if (!isServerEnabled(snapshot.selectedPrimaryServer)) {
            return false to getApplication<Application>().getString(
                R.string.error_primary_server_requires_credits,
                snapshot.selectedPrimaryServer.location
            )
        }
        if (snapshot.usesSecondaryServer && !isServerEnabled(snapshot.selectedSecondaryServer)) {
            return false to getApplication<Application>().getString(
                R.string.error_secondary_server_requires_credits,
                snapshot.selectedSecondaryServer.location
            )
        }
        return true to ""
    }

    /**
     * Public wrappers exposing the private credit and server checks to the UI.
     */
    fun isCreditsValidForUI(): Boolean {
        return isCreditsValid()
    }

    fun isPbeServerForUI(serverLocation: String): Boolean {
        return isPbeServer(serverLocation)
    }

    fun isServerEnabledForUI(serverInfo: SerializableStaticNodeInfo): Boolean {
        return isServerEnabled(serverInfo)
    }

    /**
     * Checks run in order: paid mode without credits, then the snapshot's own validation error,
     * then server credits; free VPN snapshots skip the first and last checks but still pass
     * through validationError.
     */
    fun validateConnectionSettings(snapshot: SerializableSnapshotConfig): Pair<Boolean, String> {
        if (snapshot.freeVpnServer == null && snapshot.nodeMode.requiresPaidAccess && !isCreditsValid()) {
            return false to app.getString(R.string.connection_basic_only_description)
        }
        val errorRes = when (snapshot.validationError()) {
            null -> null
            ConnectionSettingsError.DESTINATION -> R.string.editor_region_next
            ConnectionSettingsError.IDENTICAL_SERVERS -> R.string.error_identical_servers
            ConnectionSettingsError.NO_APPS -> R.string.error_per_app_no_apps_selected
            ConnectionSettingsError.MTU -> R.string.mtu_desc
            ConnectionSettingsError.SERVER -> R.string.select_server
        }
        if (errorRes != null) {
            return false to app.getString(errorRes)
        }
        return validateServerSelection(snapshot)
    }

    /**
     * A valid active snapshot still fails while its automatic route is not ready; with no active
     * snapshot the message asks to choose a server.
     */
    fun validateActiveSnapshot(): Pair<Boolean, String> {
        return _activeSnapshot.value?.let { snapshot ->
            val result = validateConnectionSettings(snapshot)
            if (result.first && !automaticRouteState.value.isReadyFor(snapshot)) {
                false to app.getString(R.string.auto_route_not_ready)
            } else {
                result
            }
        } ?: (false to app.getString(R.string.connection_choose_server))
    }

    /**
     * Initialize RTT settings from config file and populate singleton
     */
    internal fun initializeRttSettings() = viewModelScope.launch {
        // The loaded settings go to both the state flow and the RTT singleton, so both agree.
        try {
            // Load settings from file
            val settings = SerializableRttSettings.loadFromFile(app.applicationContext)

            // Update local state flow
            _rttSettings.value = settings

            // Update singleton
            SingletonRttCheck.updateSettings(
                maxRttTestCycles = settings.maxRttTestCycles,
                maxServerSyncCount = settings.maxServerSyncCount,
                maxConcurrentPings = settings.maxConcurrentPings,
                rttCheckIntervalSeconds = settings.rttCheckIntervalSeconds,
                screenOffWaitSeconds = settings.screenOffWaitSeconds,
                serviceRunningWaitSeconds = settings.serviceRunningWaitSeconds,
                rttProtocol = settings.rttProtocol
            )

            // If this is default settings, save them to file
            if (settings == SerializableRttSettings()) {
                // Settings equal to the defaults are written back to the file.
                saveRttSettings(settings)
            }
        } catch (e: Exception) {
            // Cancellation is rethrown; any other error falls back to defaults, applied to the
            // flow and singleton and saved.
            if (e is CancellationException) throw e
            // Convert any exception (including kotlinx.serialization exceptions) to nice log
            logger.e("rtt", "MUDEXP_00104: Error during RTT settings initialization: ${e.message}", e)

            // Use default settings on any error
            val defaultSettings = SerializableRttSettings()
            _rttSettings.value = defaultSettings

            // Update singleton during error recovery
            SingletonRttCheck.updateSettings(
                maxRttTestCycles = defaultSettings.maxRttTestCycles,
                maxServerSyncCount = defaultSettings.maxServerSyncCount,
                maxConcurrentPings = defaultSettings.maxConcurrentPings,
                rttCheckIntervalSeconds = defaultSettings.rttCheckIntervalSeconds,
                screenOffWaitSeconds = defaultSettings.screenOffWaitSeconds,
                serviceRunningWaitSeconds = defaultSettings.serviceRunningWaitSeconds,
                rttProtocol = defaultSettings.rttProtocol
            )

            // Save default settings
            saveRttSettings(defaultSettings)
        }
    }

    /**
     * Update and save RTT settings
     */
    fun saveRttSettings(settings: SerializableRttSettings) {
        // Update local state
        _rttSettings.value = settings

        // Update singleton
        SingletonRttCheck.updateSettings(
            maxRttTestCycles = settings.maxRttTestCycles,
            maxServerSyncCount = settings.maxServerSyncCount,
            maxConcurrentPings = settings.maxConcurrentPings,
            rttCheckIntervalSeconds = settings.rttCheckIntervalSeconds,
            screenOffWaitSeconds = settings.screenOffWaitSeconds,
            serviceRunningWaitSeconds = settings.serviceRunningWaitSeconds,
            rttProtocol = settings.rttProtocol
        )

        // Save to file
        viewModelScope.launch {
            // The flow and singleton are updated synchronously; only the file write and change
            // notification run in the background, and their errors are logged.
            try {
                SerializableRttSettings.saveToFile(app.applicationContext, settings)
                dependencies.configChanged(app)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // Convert any exception (including kotlinx.serialization exceptions) to nice log
                logger.e("rtt", "MUDEXP_00105: Error invoking save RTT settings: ${e.message}", e)
            }
        }
    }

    /**
     * Force RTT sync
     */
    fun forceRttSync() {
        // Runs on IO; cancellation is rethrown and other errors are only logged.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                rttCheck.forceRttSync()
                logger.d("rtt", "Successfully forced RTT sync")
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // Convert any exception (including kotlinx.serialization exceptions) to nice log
                logger.e("rtt", "MUDEXP_00106: Failed to force RTT sync: ${e.message}", e)
            }
        }
    }

    /**
     * Reset RTT data
     */
    fun resetRtt() {
        // Same error handling as forceRttSync.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                rttCheck.resetRtt()
                logger.i("rtt","Successfully reset RTT data")
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // Convert any exception (including kotlinx.serialization exceptions) to nice log
                logger.e("rtt", "MUDEXP_00107: Failed to reset RTT data: ${e.message}", e)
            }
        }
    }

    /**
     * Reset RTT settings to default values
     */
    fun resetRttSettingsToDefault() {
        // Goes through saveRttSettings, so the flow, the singleton and the file all get the
        // defaults.
        val defaultSettings = SerializableRttSettings()
        saveRttSettings(defaultSettings)
        logger.d("rtt", "Reset RTT settings to default values")
    }

    /**
     * Fetches current user information and updates the stored account state.
     */
    suspend fun refreshUserInfo(): Pair<Boolean, String?> {
        // Holds accountRefreshMutex so refreshes do not overlap.
        accountRefreshMutex.withLock {
            // The username at the start lets a finished request be ignored if the user changed
            // meanwhile.
            val usernameAtStart = _uiState.value.signInUsername
            return try {
                val userInfoResult = userInfoService.fetchUserInfoResult()
                // An ended guest session is recovered and reported as a failed refresh with the
                // ended-session message.
                userInfoResult.endedGuestSession?.let { ended ->
                    recoverEndedGuestSession(ended)
                    return Pair(false, app.getString(R.string.guest_session_ended))
                }
                if (userInfoResult.success) {
                    val loadedUserInfo = loadUserInfoFromFile()
                    // The loaded info is applied only when the signed-in user is unchanged and the
                    // file belongs to that user; otherwise the refresh still returns true but
                    // changes nothing.
                    val stillCurrent = _uiState.value.signInUsername == usernameAtStart &&
                        loadedUserInfo?.username == usernameAtStart
                    if (stillCurrent) {
                        _userInfo.value = loadedUserInfo
                        _accountRefreshError.value = null
                        lastAccountRefresh = SystemClock.elapsedRealtime()
                        // An account-related tunnel failure is cleared only when the refreshed
                        // account has paid node access.
                        if (loadedUserInfo?.hasPaidNodeAccess == true) app.tunnelConnection.clearFailure(
                            TunnelRecovery.ACCOUNT)
                    }
                    logger.d("user", "Successfully refreshed user information")
                    Pair(true, userInfoResult.message)
                } else {
                    logger.w("user", "MUDEXP_00350: Failed to refresh user info: ${userInfoResult.message}")
                    Pair(false, userInfoResult.message)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logger.e("user", "MUDEXP_00310: Error refreshing user info: ${e.message}", e)
                Pair(false, e.message ?: "Unknown error occurred")
            }
        }
    }

    /**
     * Launches a refresh and returns without waiting for it.
     */
    fun problemReportPacketDumpExists() {
        viewModelScope.launch {
            refreshPacketCapture()
        }
    }

    /**
     * Runs on IO while holding the app.tunnelConnection monitor, so capture status and file checks
     * see a consistent state.
     */
    suspend fun refreshPacketCapture() = withContext(Dispatchers.IO) {
        synchronized(app.tunnelConnection) {
            val lifecycle = dependencies.packetCaptureStatus().toInt()
            val tunnelStatus = app.tunnelConnection.status.value
            // An ACTIVE capture is marked finished when the native status is not 1, except while
            // the tunnel is CONNECTING and the native status is 0.
            if (tunnelStatus.packetCapture == PacketCapture.ACTIVE
                && lifecycle != 1
                && (lifecycle != 0 || tunnelStatus.phase != TunnelPhase.CONNECTING)
            ) app.tunnelConnection.captureFinished()
            val pcap = File(app.filesDir, "welvilin.pcap")
            // A missing file counts as size 0.
            val size = if (pcap.isFile) pcap.length() else 0L
            // A saved file is offered only when it is larger than 24 bytes, the native status is
            // neither 1 nor -1 and no capture is active; bytes and status are published either
            // way.
            _packetCaptureInfo.value = PacketCaptureInfo(
                file = if (size > 24L
                    && lifecycle != 1
                    && lifecycle != -1
                    && app.tunnelConnection.status.value.packetCapture != PacketCapture.ACTIVE
                ) PacketCaptureFile(size, pcap.lastModified())
                else null,
                bytes = size,
                nativeStatus = lifecycle,
            )
        }
    }

    /**
     * Disabling is refused only during an upload; enabling is also refused when the active
     * snapshot uses a free VPN server.
     */
    fun requestPacketCapture(enabled: Boolean) = synchronized(app.tunnelConnection) {
        if (!reportUploading
            && (!enabled || _activeSnapshot.value?.freeVpnServer == null)
        ) {
            app.tunnelConnection.requestPacketCapture(enabled)
        }
    }

    /**
     * Start is refused during an upload; the capture info is refreshed either way.
     */
    suspend fun startPacketCapture(): Boolean = withContext(Dispatchers.IO) {
        val started = synchronized(app.tunnelConnection) {
            !reportUploading
                && app.tunnelConnection.startPacketCapture(dependencies.packetCaptureStart)
        }
        refreshPacketCapture()
        started
    }

    /**
     * Stops the capture, then refreshes the info so the new file shows.
     */
    suspend fun finishPacketCapture() = withContext(Dispatchers.IO) {
        app.tunnelConnection.stopPacketCapture(dependencies.packetCaptureStop)
        refreshPacketCapture()
    }

    /**
     * Deletes only when no upload runs, capture is OFF and the native status is not 1; returns a
     * token for undo, or null when nothing was deleted.
     */
    suspend fun deletePacketCapture(expected: PacketCaptureFile): File? {
        return withContext(Dispatchers.IO) {
            val deletionToken = synchronized(app.tunnelConnection) {
                if (
                    !reportUploading &&
                    app.tunnelConnection.status.value.packetCapture == PacketCapture.OFF &&
                    dependencies.packetCaptureStatus() != 1 &&
                    captureFiles.delete(expected)
                ) {
                    captureFiles.deletionToken()
                } else {
                    null
                }
            }
            refreshPacketCapture()
            deletionToken
        }
    }

    /**
     * Same guards as deletion; returns whether the file was restored.
     */
    suspend fun undoPacketCaptureDelete(deletionToken: File): Boolean {
        return withContext(Dispatchers.IO) {
            val restored = synchronized(app.tunnelConnection) {
                !reportUploading &&
                    app.tunnelConnection.status.value.packetCapture == PacketCapture.OFF &&
                    dependencies.packetCaptureStatus() != 1 &&
                    captureFiles.undo(deletionToken)
            }
            refreshPacketCapture()
            restored
        }
    }

    /**
     * NonCancellable so discarding a deleted capture completes even when the caller is cancelled.
     */
    suspend fun finishPacketCaptureDelete(deletionToken: File) {
        withContext(NonCancellable + Dispatchers.IO) {
            synchronized(app.tunnelConnection) { captureFiles.discardDeleted(deletionToken) }
        }
    }

    /**
     * Opens the report workflow for the signed-in username, which may be empty.
     */
    suspend fun openProblemReport() {
        problemReport.open(uiState.value.signInUsername)
    }

    suspend fun preparePacketReport() {
        openProblemReport()
        // A report already sent is replaced by a new one, so the capture goes into a fresh report.
        if (problemReport.state.value.phase == ReportPhase.SENT) problemReport.newReport()
        // The current capture file is selected by its modification time.
        packetCaptureInfo.value.file?.let { problemReport.selectCapture(it.modifiedAt) }
    }

    fun sendProblemReport() {
        // capturePending is true whenever the capture is not OFF; the fallback texts supply the
        // title and description used for a packet report.
        problemReport.submit(
            hasPacket = packetCaptureInfo.value.file != null,
            capturePending = app.tunnelConnection.status.value.packetCapture != PacketCapture.OFF,
            fallbackTitle = app.getString(R.string.report_packet_subject),
            fallbackDescription = app.getString(R.string.report_packet_description),
        )
    }

    suspend fun problemReportSubmit(title: String, description: String, attachLogs: Boolean,
        attachPacketDump: Boolean, onProgress: (Float) -> Unit = {}
    ): UiServiceProblemReportSubmitResult {
        return withContext(Dispatchers.IO) {
            // Claims the upload slot under the tunnel monitor only when no capture is running and
            // no upload is in progress, so no capture can change while uploading.
            val started = synchronized(app.tunnelConnection) {
                if (
                    !reportUploading &&
                    app.tunnelConnection.status.value.packetCapture == PacketCapture.OFF &&
                    dependencies.packetCaptureStatus() != 1
                ) {
                    reportUploading = true; true
                } else false
            }
            if (!started)
                return@withContext UiServiceProblemReportSubmitResult.Error(
                    app.getString(R.string.capture_finish_first)
                )
            // The username is attached only while signed in.
            val signInUsername = if (uiState.value.signInIsSignedIn) uiState.value.signInUsername else null
            try {
                // When logs are attached, restrictions are refreshed first, which also writes the
                // battery optimization state to the log.
                if (attachLogs) refreshSystemRestrictions()
                problemReportService.submitProblemReport(title, description,
                    attachLogs, attachPacketDump, signInUsername, onProgress)
            } finally {
                // The slot is released and capture info refreshed whether the upload succeeded or
                // threw.
                synchronized(app.tunnelConnection) { reportUploading = false }
                problemReportPacketDumpExists()
            }
        }
    }

    fun updateCandidateSnapshotWithRecommendedPath(
        path: ShortestPathEntry
    ) {
        viewModelScope.launch {
            // Nothing happens when no candidate is open.
            val currentCandidate = _candidateSnapshot.value ?: return@launch
            val nodeMode = currentCandidate.nodeMode
            val availableNodes = staticNodes.getStaticNodes()
            // Resolves a path sid to its static node, falling back to "Auto" when unset or unknown.
            fun nodeForSid(sid: Int): SerializableStaticNodeInfo {
                // A sid of zero or below, or one not in the node list, becomes "Auto".
                if (sid <= 0) {
                    return SerializableStaticNodeInfo(location = "Auto")
                }
                return availableNodes.find { info -> info.sid == sid }?.let { node ->
                    SerializableStaticNodeInfo(
                        location = node.location,
                        sid = node.sid,
                        ip = node.ip,
                        privateIP = node.privateIP
                    )
                } ?: SerializableStaticNodeInfo(location = "Auto")
            }

            val primeNode = nodeForSid(path.pathSidPrimary)
            val secondaryNode = nodeForSid(path.pathSidSecondary)
            // Basic and simple FEC modes take only the primary server; advanced and multi-path
            // modes take both.
            when (nodeMode) {
                SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_BASIC,
                SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_SIMPLE_FEC -> {
                    _candidateSnapshot.update { config ->
                        config?.copy(selectedPrimaryServer = primeNode)
                    }
                }

                SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_ADVANCED,
                SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_MULTI_PATH -> {
                    _candidateSnapshot.update { config ->
                        config?.copy(
                            selectedPrimaryServer = primeNode,
                            selectedSecondaryServer = secondaryNode
                        )
                    }
                }
            }
        }
    }

    fun prepareCreditsBilling() {
        // Billing is skipped for guests; the same applies to checking and launching purchases.
        if (_userInfo.value?.guest == true) return
        creditsBillingService.connectBillingClient()
    }

    fun checkCreditPurchase() {
        if (_userInfo.value?.guest == true) return
        creditsBillingService.checkPurchase()
    }

    fun dismissCompletedCreditPurchase() {
        creditsBillingService.dismissCompletedPurchase()
    }

    fun purchaseCredit(product: CreditProduct, activity: ComponentActivity) {
        viewModelScope.launch(Dispatchers.Main.immediate) {
            if (_userInfo.value?.guest == true) return@launch
            val username = _uiState.value.signInUsername
            // A purchase needs a signed-in username, which is passed to the billing flow.
            if (username.isEmpty()) {
                logger.e("billing", "MUDEXP_00280: Cannot purchase credit - no username", null)
                return@launch
            }

            try {
                creditsBillingService.launchBillingFlow(product, username, activity)
            } catch (e: Exception) {
                // Cancellation is rethrown; other errors are only logged.
                if (e is CancellationException) throw e
                logger.e("billing", "MUDEXP_00281: Error launching billing flow: ${e.message}", e)
            }
        }
    }

    fun refreshSystemRestrictions() {
        // Reads both system settings and publishes them to uiState together.
        val isDataSavingEnabled = isDataSavingEnabled(app)
        val isBatteryOptimized = isBatteryOptimizingEnabled(app)
        logger.i("system_restrictions", "Battery optimization: enabled=$isBatteryOptimized, exempt=${!isBatteryOptimized}")
        _uiState.update {
            it.copy(
                isDataSavingEnabled = isDataSavingEnabled,
                isBatteryOptimizationEnabled = isBatteryOptimized
            )
        }
    }

    private fun isDataSavingEnabled(context: Context): Boolean {
        // Data saving counts as on only when background data is restricted for this app.
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED
    }

    private fun isBatteryOptimizingEnabled(context: Context): Boolean {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // The app is battery optimized when it is not on the system's ignore list.
        return !powerManager.isIgnoringBatteryOptimizations(context.packageName)
    }

    fun dismissDataSavingInfoCard() {
        // The card hides at once; the preference is written in the background.
        _uiState.update { it.copy(showDataSavingInfoCard = false) }
        viewModelScope.launch(Dispatchers.IO) {
            with(PreferenceManager.getDefaultSharedPreferences(app.applicationContext).edit()) {
                putBoolean("showDataSavingInfoCard", false)
                apply()
            }
        }
    }

    fun dismissBatteryOptimizationInfoCard() {
        _uiState.update { it.copy(showBatteryOptimizationInfoCard = false) }
        viewModelScope.launch(Dispatchers.IO) {
            with(PreferenceManager.getDefaultSharedPreferences(app.applicationContext).edit()) {
                putBoolean("showBatteryOptimizationInfoCard", false)
                apply()
            }
        }
    }

    fun dismissDestinationHintExplanation(permanently: Boolean = false) {
        _uiState.update { it.copy(showDestinationHintExplanation = false) }
        // Without permanently, the explanation hides only in this session and shows again after
        // restart.
        if (permanently) {
            viewModelScope.launch(Dispatchers.IO) {
                with(PreferenceManager.getDefaultSharedPreferences(app.applicationContext).edit()) {
                    putBoolean("showDestinationHintExplanation", false)
                    apply()
                }
            }
        }
    }

    //region - private
    private suspend fun loadUserInfoFromFile(): SerializableUserInfoUser? {
        // Runs on IO; a file without status 200 or a read error gives null, and errors are logged.
        return withContext(Dispatchers.IO) {
            return@withContext try {
                SerializableUserInfo.loadFromFile()?.takeIf {
                    it.status == 200
                }?.user
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                logger.e(
                    "user_info",
                    "MUDEXP_00311: Error loading user info from file: ${e.message}",
                    e
                )
                null
            }
        }
    }
    //endregion - private

    //region - (public) backup
    fun fetchBackups() {
        val job = backupFetchJob
        // A fetch already in flight is not started again.
        if (job != null && job.isActive) {
            return
        }
        _isLoadingBackups.value = true
        _backupError.value = null
        backupFetchJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                val auth = dependencies.backupAuthorization()
                // Fetching needs authorization from dependencies; without it the error message is
                // shown.
                if (auth.isNullOrBlank()) throw IllegalStateException("Sign in required")
                val request =
                    Request.Builder()
                        .url(appConfig.u("https://vpn-service.example/api/android/ng/backup"))
                        .addHeader("Authorization", auth)
                        .get()
                        .build()
                val response = dependencies.backupClient().newCall(request).awaitText()
                if (!response.isSuccessful) throw IllegalStateException("Backup request failed")
                val responseBody =
                    json.decodeFromString(
                        SerializableBackupListResponse.serializer(),
                        response.text
                    )
                // A status other than 200 or a missing list counts as failure and keeps the old
                // list.
                if (responseBody.status != 200 || responseBody.backups == null) {
                    throw IllegalStateException("Invalid backup response")
                }
                _backupList.value = responseBody.backups
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logger.e("backup", "MUDEXP_00351: Cannot load backups", e)
                _backupError.value =
                    app.getString(R.string.workflow_backups_failed)
            } finally {
                // The loading flag clears on success, failure and cancellation.
                _isLoadingBackups.value = false
            }
        }
    }

    suspend fun restoreBackup(
        backupItem: SerializableBackupItem,
        context: Context
    ): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        // Restoring is refused while the tunnel runs.
        snapshotMutex.withLock {
            if (app.isWelvilinServiceRunning()) {
                return@withLock (false to app.getString(R.string.workflow_restore_disconnect))
            }
            try {
                val backup =
                    json.decodeFromString(ConnectionBackup.serializer(), backupItem.json)
                // Once the backup has parsed, the restore runs NonCancellable so it is not stopped
                // partway.
                withContext(NonCancellable) {
                    RestoreBackupJob(context, backup, this@UiModelAppView)()
                }
                true to app.getString(R.string.backup_restored_successfully)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logger.e("backup", "MUDEXP_00352: Cannot restore backup", e)
                false to app.getString(
                    if (e.suppressedExceptions.isEmpty()) R.string.workflow_restore_failed else R.string.workflow_restore_incomplete
                )
            }
        }
    }

    fun openGooglePlayPurchaseHistory(context: Context) {
        viewModelScope.launch(Dispatchers.Main) {
            // Runs on the main thread, because it is given a Context to show the purchase history.
            dependencies.showGooglePlayPurchaseHistory(context, this@UiModelAppView)
        }
    }
    //endregion - (public) backup
}
