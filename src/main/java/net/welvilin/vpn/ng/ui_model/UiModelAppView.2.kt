package net.welvilin.vpn.ng.ui_model

import android.app.Application
import android.preference.PreferenceManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json
import net.welvilin.vpn.ng.JniWrapper
import net.welvilin.vpn.ng.MainApplication
import net.welvilin.vpn.ng.diagnostics.AndroidDiagnosticProbe
import net.welvilin.vpn.ng.diagnostics.ConnectionDiagnostics
import net.welvilin.vpn.ng.network.restorableSession
import net.welvilin.vpn.ng.publicip.PublicIpApi
import net.welvilin.vpn.ng.publicip.PublicIpController
import net.welvilin.vpn.ng.publicip.PublicIpNetworkObserver
import net.welvilin.vpn.ng.publicip.PublicIpState
import net.welvilin.vpn.ng.report.FileReportStore
import net.welvilin.vpn.ng.report.ProblemReportWorkflow
import net.welvilin.vpn.ng.serializable.SerializableBackupItem
import net.welvilin.vpn.ng.serializable.SerializableRttSettings
import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig
import net.welvilin.vpn.ng.serializable.SerializableStaticNodeInfo
import net.welvilin.vpn.ng.serializable.SerializableUserInfoUser
import net.welvilin.vpn.ng.serializable.toUserInfo
import net.welvilin.vpn.ng.singleton.SingletonAppConfig
import net.welvilin.vpn.ng.singleton.SingletonLogger
import net.welvilin.vpn.ng.singleton.SingletonStaticNodes
import net.welvilin.vpn.ng.tunnel.AutomaticRouteState
import net.welvilin.vpn.ng.tunnel.ConnectionChangeProgress
import net.welvilin.vpn.ng.tunnel.PacketCaptureFiles
import net.welvilin.vpn.ng.tunnel.PacketCaptureInfo
import net.welvilin.vpn.ng.ui_service.CreditsBillingState
import net.welvilin.vpn.ng.ui_service.UiServiceProblemReport
import net.welvilin.vpn.ng.ui_service.UiServiceSignOut

class UiModelAppView(
    application: Application,
    private val savedState: SavedStateHandle,
    private val dependencies: AppViewDependencies,
) : AndroidViewModel(application) {
    private var authenticationStarted = false

    /**
     * The cast throws if the process Application is not MainApplication.
     */
    private val app = getApplication<Application>().applicationContext as MainApplication

    private val _uiState = MutableStateFlow(UiModelAppState())
    private val uiState: StateFlow<UiModelAppState> = _uiState.asStateFlow()

    private val _registrationResult = MutableStateFlow<UiRegistrationResult?>(null)
    val registrationResult: StateFlow<UiRegistrationResult?> = _registrationResult.asStateFlow()

    private var appConfig: SingletonAppConfig = SingletonAppConfig.getInstance()
    private var logger: SingletonLogger = SingletonLogger.getInstance()

    // Initialize services
    private val staticNodes: SingletonStaticNodes = dependencies.staticNodes
    private val destinationHints = dependencies.destinationHints
    private val signUpService = dependencies.signUp
    private val signInService = dependencies.signIn
    private val signOutService = UiServiceSignOut()
    private val userInfoService = dependencies.userInfo
    private val jniWrapper = JniWrapper.getInstance()

    private val rttCheck = dependencies.rtt
    /**
     * If no report service is injected, one is built from the shared JNI wrapper and logger.
     */
    private val problemReportService = dependencies.report ?: UiServiceProblemReport(jniWrapper, logger)
    private val problemReport = ProblemReportWorkflow(
        scope = viewModelScope,
        store = FileReportStore(File(app.noBackupFilesDir, "problem-report.json")),
        submitter = { report, progress ->
            problemReportSubmit(report.title, report.description, report.attachLogs, report.attachPackets, progress)
        },
    )
    private val creditsBillingService = dependencies.billing
    val creditsBillingState: StateFlow<CreditsBillingState> = creditsBillingService.state

    private val snapshotMutex = Mutex()

    // Tunnel connection progress
    private val connectionChangeMutex = Mutex()
    private val _connectionProgress = MutableStateFlow<ConnectionChangeProgress?>(null)
    val connectionProgress: StateFlow<ConnectionChangeProgress?> = _connectionProgress.asStateFlow()
    private val accountRefreshMutex = Mutex()
    private val _accountRefreshError = MutableStateFlow<String?>(null)
    val accountRefreshError: StateFlow<String?> = _accountRefreshError.asStateFlow()
    var suggestedUsername: String = ""
    private val _signInNotice = MutableStateFlow<String?>(null)
    val signInNotice: StateFlow<String?> = _signInNotice.asStateFlow()


    private val _guestCaptchaUsername = MutableStateFlow<String?>(null)
    val guestCaptchaUsername: StateFlow<String?> = _guestCaptchaUsername.asStateFlow()

    // Set while a guest account's setup is still pending.
    private val _guestSetupPending = MutableStateFlow(false)
    val guestSetupPending: StateFlow<Boolean> = _guestSetupPending.asStateFlow()

    // Current connection change, if any
    private val _connectionChange = MutableStateFlow<ConnectionChange?>(null)
    val connectionChange: StateFlow<ConnectionChange?> = _connectionChange.asStateFlow()

    // Whether the snapshot list has been loaded
    private val _snapshotsLoaded = MutableStateFlow(false)
    val snapshotsLoaded: StateFlow<Boolean> = _snapshotsLoaded.asStateFlow()

    // Node list display options (filter and sort), read from preferences.
    private val nodePreferences = app.getSharedPreferences("node_selection", android.content.Context.MODE_PRIVATE)
    /**
     * Missing preferences fall back to an empty query and RTT_ASC. The elvis also covers a null
     * return from getString.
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
    private val _availableSnapshots = MutableStateFlow<List<SerializableSnapshotConfig>>(emptyList())
    val availableSnapshots: StateFlow<List<SerializableSnapshotConfig>> = _availableSnapshots.asStateFlow()

    // Currently active snapshot
    private val _activeSnapshot = MutableStateFlow<SerializableSnapshotConfig?>(null)
    val activeSnapshot: StateFlow<SerializableSnapshotConfig?> = _activeSnapshot.asStateFlow()

    private val publicIpApi = PublicIpApi()
    private val publicIpController = PublicIpController(
        scope = viewModelScope,
        fetcher = dependencies.publicIpFetch ?: publicIpApi::fetch,
        onError = { error ->
            logger.w(
                "public_ip",
                "MUDEXP_00346: IP lookup failed: ${error::class.java.simpleName}: ${error.message}",
            )
        },
    )
    val publicIpState: StateFlow<PublicIpState> = publicIpController.state

    private val diagnosticProbe = AndroidDiagnosticProbe(app)
    private val connectionDiagnostics = ConnectionDiagnostics(
        scope = viewModelScope,
        context = {
            (dependencies.diagnosticContext ?: diagnosticProbe::contextFor)(app.tunnelConnection.status.value)
        },
        fetcher = dependencies.diagnosticFetch ?: diagnosticProbe::fetch,
        onFindings = { findings ->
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
     * Any change in the underlying network invalidates both the last public IP and the diagnostic
     * findings, so both are re-checked together.
     */
    private val publicIpNetworks = PublicIpNetworkObserver(app) {
        publicIpController.networkChanged()
        connectionDiagnostics.networkChanged()
    }

    /** Candidate snapshot section during browsing, before activation. */
    private val _candidateSnapshot = MutableStateFlow<SerializableSnapshotConfig?>(null)
    val candidateSnapshot: StateFlow<SerializableSnapshotConfig?> = _candidateSnapshot.asStateFlow()

    // Static node list, starting with the Auto entry.
    private val _staticNodeList = MutableStateFlow<List<SerializableStaticNodeInfo>>(
        listOf(SerializableStaticNodeInfo("Auto"))
    )
    val staticNodeList: StateFlow<List<SerializableStaticNodeInfo>> = _staticNodeList.asStateFlow()

    // RTT-specific settings
    private val _rttSettings = MutableStateFlow(SerializableRttSettings())
    val rttSettings: StateFlow<SerializableRttSettings> = _rttSettings.asStateFlow()

    // Packet capture Info
    private val _packetCaptureInfo = MutableStateFlow(PacketCaptureInfo())
    val packetCaptureInfo: StateFlow<PacketCaptureInfo> = _packetCaptureInfo.asStateFlow()
    private val captureFiles = PacketCaptureFiles(
        livePcapFile = java.io.File(app.filesDir, "welvilin.pcap"),
        cacheDirectory = app.cacheDir,
    )

    private val _backupList = MutableStateFlow<List<SerializableBackupItem>>(emptyList())
    val backupList: StateFlow<List<SerializableBackupItem>> = _backupList.asStateFlow()

    private val _isLoadingBackups = MutableStateFlow(false)
    val isLoadingBackups: StateFlow<Boolean> = _isLoadingBackups.asStateFlow()

    private val _backupError = MutableStateFlow<String?>(null)
    val backupError: StateFlow<String?> = _backupError.asStateFlow()

    private val _userInfo = MutableStateFlow<SerializableUserInfoUser?>(null)
    val userInfo: StateFlow<SerializableUserInfoUser?> = _userInfo.asStateFlow()

    /**
     * Unknown keys are ignored and lenient parsing is on, so stored or received JSON with extra
     * fields still decodes.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * These loads run before the session restore is launched below, because the initializer order
     * is fixed.
     */
    init {
        loadSnapshots()
        loadStaticNodes()
        initializeRttSettings()
    }

    /**
     * Kotlin runs property initializers and init blocks in the order they are written, so this
     * launch starts after the first init block and before the second one. isInitialized is set to
     * true whether or not a session is restored.
     */
    private var initialUserInfoLoad: Job? = viewModelScope.launch {
        val signInData = signInService.getLatestSignInData()
        val userInfoData = loadUserInfoFromFile()
        val restoredUid = restorableSession(
            signInUser = signInData?.user,
            signInLoggedIn = signInData?.status ?: 0,
            publicUid = app.signedInUid,
            savedStateUid = savedState["signed_in_uid"],
            isTunnelRunning = app.isWelvilinServiceRunning(),
        )
        if (restoredUid != null) {
            // This is only set once a stored session has actually been restored.
            authenticationStarted = true
            // The cached user info is reused only when both uid and username match the restored
            // session; otherwise a minimal record is built from the restored uid. The guest flag
            // is ORed so that a guest restored from either source stays a guest.
            _userInfo.value = userInfoData
                ?.takeIf { it.uid == restoredUid.uid && it.username == restoredUid.username }
                ?.let { it.copy(guest = restoredUid.guest || it.guest) }
                ?: restoredUid.toUserInfo()
            updateSignInData(signInData)
            prepareAccountConnection(signInData)
        }
        _uiState.update { it.copy(isInitialized = true) }
    }

    /**
     * This block runs after initialUserInfoLoad is assigned, but before automaticRouteState
     * further down is initialized, so it must not read that property.
     */
    init {
        val preferences = PreferenceManager.getDefaultSharedPreferences(app.applicationContext)

        // Reflect the current tunnel status and the info card preferences in uiState
        _uiState.update { it.copy(
            tunnelStatus = app.tunnelConnection.status.value,
            showDataSavingInfoCard = preferences.getBoolean("showDataSavingInfoCard", true),
            showBatteryOptimizationCard = preferences.getBoolean("showBatteryOptimizationInfoCard", true),
            showDestinationHintCard = preferences.getBoolean("showDestinationHintExplanation", true),
        ) }
        refreshSystemRestrictions()

        // Watch tunnel connection status
        viewModelScope.launch {
            // This collection never completes, so it has its own launch; collecting inline would
            // block every step after it.
            app.tunnelConnection.status.collect { status ->
                _uiState.update { it.copy(tunnelStatus = status) }
            }
        }

        // Re-check the public IP and diagnostics when the connection state or the active snapshot changes
        viewModelScope.launch {
            // combine waits for a first value from both flows before it emits, so the first check
            // runs once both are known. distinctUntilChanged on isConnected means status changes
            // that keep the same connected state do not trigger another lookup.
            combine(
                app.tunnelConnection.status.map { it.isConnected }.distinctUntilChanged(),
                getActiveSnapshot(),
            ) { connected, snapshot ->
                Pair(connected, snapshot)
            }.collect {
                publicIpController.networkChanged()
                connectionDiagnostics.networkChanged()
            }
        }
        // Billing calls back into refreshUserInfo, so a credit change can update the account info
        // shown here.
        creditsBillingService.setUserInfoRefreshCallback { refreshUserInfo() }
    }

    val automaticRouteState: StateFlow<AutomaticRouteState> = dependencies.shortest.activeRouteState

    private companion object
}
