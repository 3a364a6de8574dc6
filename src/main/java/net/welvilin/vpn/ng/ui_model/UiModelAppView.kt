package net.welvilin.vpn.ng.ui_model

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import net.welvilin.vpn.ng.MainApplication
import net.welvilin.vpn.ng.serializable.SerializableBackupItem
import net.welvilin.vpn.ng.serializable.SerializableRttSettings
import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig
import net.welvilin.vpn.ng.serializable.SerializableStaticNodeInfo
import net.welvilin.vpn.ng.serializable.SerializableUserInfoUser
import net.welvilin.vpn.ng.tunnel.AutomaticRouteState
import net.welvilin.vpn.ng.tunnel.ConnectionChangeProgress
import net.welvilin.vpn.ng.tunnel.PacketCaptureFiles
import net.welvilin.vpn.ng.tunnel.PacketCaptureInfo
import net.welvilin.vpn.ng.ui_service.CreditsBillingState

/**
 * SavedStateHandle lets values outlive process death, unlike the plain var fields below, which
 * reset to their defaults whenever a new instance is built.
 */
class UiModelAppView(application: Application, private val savedState: SavedStateHandle) :
    AndroidViewModel(application) {
    private var authenticationStarted = false
    /**
     * Job fields are null until the matching coroutine is launched.
     */
    private var autoSignInJob: Job? = null
    private var backupFetchJob: Job? = null
    private var connectivityJob: Job? = null
    private var dashboardPublicIpVisible = false
    private var detailsPublicIpVisible = false
    private var forceAccountRefresh = false
    private var guestRecoveryJob: Job? = null
    private var lastAccountRefresh = 0L
    private var originalCandidate: SerializableSnapshotConfig? = null
    private var preferExistingLogin = false
    private var reportUploading = false
    /**
     * The cast throws ClassCastException during construction unless the process Application is
     * MainApplication, so this view model can only be created in that app.
     */
    private val app: MainApplication =
        application as MainApplication
    private val dependencies =
        AppViewDependencies(application as MainApplication)
    private val _uiState: MutableStateFlow<UiModelAppState> =
        MutableStateFlow<UiModelAppState>(UiModelAppState())
    /**
     * Observers get read-only views; every change goes through the underscored MutableStateFlow.
     * Collectors receive only the latest value, not each intermediate one.
     */
    val uiState: StateFlow<UiModelAppState> =
        _uiState.asStateFlow()
    /**
     * Null means no registration result is pending.
     */
    private val _registrationResult: MutableStateFlow<UiRegistrationResult?> =
        MutableStateFlow<UiRegistrationResult?>(null)
    val registrationResult: StateFlow<UiRegistrationResult?> =
        _registrationResult.asStateFlow()
    private var appConfig = app.singletonAppConfig
    private var logger = app.singletonLogger
    private val staticNodes = app.singletonStaticNodes
    private val destinationHints = app.singletonDestinationHints
    private val signUpService = app.uiServiceSignUp
    private val signInService = app.uiServiceSignIn
    private val signOutService = app.uiServiceSignOut
    private val userInfoService = app.uiServiceUserInfo
    private val jniWrapper = app.jniWrapper
    private val rttCheck = app.singletonRttCheck
    private val problemReportService = app.uiServiceProblemReport
    private val problemReport = dependencies.problemReport
    private val creditsBillingService = app.uiServiceCreditsBilling

    /** Credits billing state for the UI. */
    val creditsBillingState: StateFlow<CreditsBillingState> = creditsBillingService.state
    /**
     * Kotlin's Mutex is not reentrant: a coroutine that already holds this lock and tries to lock
     * it again suspends forever.
     */
    internal val snapshotMutex = Mutex()
    /**
     * Kept apart from snapshotMutex and accountRefreshMutex so that a connect or disconnect
     * transition never waits behind a snapshot or account operation.
     */
    private val connectionChangeMutex = Mutex()
    private val _connectionProgress = MutableStateFlow(ConnectionChangeProgress())

    /** Connection progress for the current connect/disconnect transition. */
    val connectionProgress: StateFlow<ConnectionChangeProgress> =
        _connectionProgress.asStateFlow()
    private val accountRefreshMutex = Mutex()
    private val _accountRefreshError = MutableStateFlow<String?>(null)
    val accountRefreshError: StateFlow<String?> =
        _accountRefreshError.asStateFlow()
    internal var suggestedUsername: String? = null
    private val _signInNotice = MutableStateFlow<String?>(null)

    /** One-shot notice surfaced on the sign-in screen. */
    val signInNotice: StateFlow<String?> = _signInNotice.asStateFlow()
    private val _guestCaptchaUsername = MutableStateFlow<String?>(null)

    /** Username for which a captcha challenge was shown and not yet completed. */
    val guestCaptchaUsername: StateFlow<String?> = _guestCaptchaUsername.asStateFlow()
    internal val _guestSetupPending = MutableStateFlow(false)

    /** Progress for guest setup revalidation. */
    val guestSetupPending: StateFlow<Boolean> = _guestSetupPending.asStateFlow()

    /**
     * Which connect/disconnect mutation is currently in flight, or
     * [ConnectionChange.NONE] when the tunnel state is settled.
     */
    private val _connectionChange = MutableStateFlow(ConnectionChange.NONE)
    private val connectionChange: StateFlow<ConnectionChange> = _connectionChange.asStateFlow()
    private val _snapshotsLoaded = MutableStateFlow(false)

    /** True after the first snapshot list has been loaded. */
    private val snapshotsLoaded: StateFlow<Boolean> =
        _snapshotsLoaded.asStateFlow()
    /**
     * Options and favorites are read from this file once, at construction; values written
     * elsewhere later are not seen until the flows are updated.
     */
    private val nodePreferences = application.getSharedPreferences("node_list", Context.MODE_PRIVATE)
    /**
     * Defaults apply only when a key is absent: IPv6, latency and latency sorting are shown, and
     * favorites-only is off.
     */
    private val _nodeListOptions = MutableStateFlow(
        NodeListOptions(
            showIpv6 = nodePreferences.getBoolean("show_ipv6", true),
            showLatency = nodePreferences.getBoolean("show_latency", true),
            sortByLatency = nodePreferences.getBoolean("sort_by_latency", true),
            showFavoritesOnly = nodePreferences.getBoolean("show_favorites_only", false),
        )
    )
    val nodeListOptions: StateFlow<NodeListOptions> = _nodeListOptions.asStateFlow()
    /**
     * Stored as strings because SharedPreferences only holds string sets; entries that don't parse
     * as Int are dropped silently, so {"12", "x"} loads as {12}. A null set from getStringSet
     * becomes empty.
     */
    private val _favoriteServers = MutableStateFlow(
        nodePreferences.getStringSet("favorite_servers", emptySet()).orEmpty().mapNotNull { it.toIntOrNull() }.toSet()
    )
    val favoriteServers: StateFlow<Set<Int>> = _favoriteServers.asStateFlow()
    /**
     * Destinations are kept as raw strings with no parsing, unlike favorite servers.
     */
    private val _favoriteDestinations = MutableStateFlow(
        nodePreferences.getStringSet("favorite_destinations", emptySet()).orEmpty()
    )
    val favoriteDestinations: StateFlow<Set<String>> = _favoriteDestinations.asStateFlow()
    internal val _availableSnapshots: MutableStateFlow<List<SerializableSnapshotConfig>> =
        MutableStateFlow(emptyList())

    /** Server-supplied snapshots. */
    val availableSnapshots: StateFlow<List<SerializableSnapshotConfig>> =
        _availableSnapshots.asStateFlow()
    internal val _activeSnapshot: MutableStateFlow<SerializableSnapshotConfig?> =
        MutableStateFlow(null)
    val activeSnapshot: StateFlow<SerializableSnapshotConfig?> =
        _activeSnapshot.asStateFlow()

    // Public IP lookup and tracking
    private val publicIpApi = dependencies.publicIpApi
    internal val publicIpController = dependencies.createPublicIpController(publicIpApi)
    private val publicIpState = publicIpController.state
    private val diagnosticProbe = app.androidDiagnosticProbe
    private val connectionDiagnostics = dependencies.createConnectionDiagnostics(
        staticNodes = staticNodes,
        publicIps = publicIpController,
        probe = diagnosticProbe
    )
    private val publicIpNetworks = app.publicIpNetworkObserver
    internal val _candidateSnapshot: MutableStateFlow<SerializableSnapshotConfig?> =
        MutableStateFlow(null)
    val candidateSnapshot: StateFlow<SerializableSnapshotConfig?> =
        _candidateSnapshot.asStateFlow()

    /** Cached static node list. */
    internal val _staticNodeList: MutableStateFlow<List<SerializableStaticNodeInfo>> =
        MutableStateFlow(emptyList())
    val staticNodeList: StateFlow<List<SerializableStaticNodeInfo>> = _staticNodeList.asStateFlow()

    /** RTT measurement settings. */
    private val _rttSettings = MutableStateFlow(
        SerializableRttSettings(
            enabled = appConfig.getValue(Key.RTT_CHECK_ENABLED, Default.RTT_CHECK_ENABLED),
            pingCount = appConfig.getValue(Key.RTT_CHECK_PING_COUNT, Default.RTT_CHECK_PING_COUNT)
        )
    )
    val rttSettings: StateFlow<SerializableRttSettings> = _rttSettings.asStateFlow()
    /**
     * The native call runs synchronously while the view model is being constructed, so its cost
     * lands on whichever thread creates the view model.
     */
    private val _packetCaptureInfo = MutableStateFlow(
        jniWrapper.getPacketCaptureInfo().toAndroidPacketCaptureInfo()
    )

    /** Android-observed packet-capture readiness and saved-file status. */
    val packetCaptureInfo: StateFlow<PacketCaptureInfo> = _packetCaptureInfo.asStateFlow()
    private val captureFiles = PacketCaptureFiles(application, jniWrapper)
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

    /** Shared JSON instance. */
    private val json = app.json
    private var initialUserInfoLoad: Job? = null

    val automaticRouteState: StateFlow<AutomaticRouteState> =
        MutableStateFlow(AutomaticRouteState()).asStateFlow()

    private companion object {
        /** Legacy key for the persisted signed-in uid. */
        @Deprecated("Legacy key for the signed-in uid.")
        const val SESSION_UID = "signed_in_uid"
    }
}
