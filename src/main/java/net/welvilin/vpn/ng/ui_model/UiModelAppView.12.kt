package net.welvilin.vpn.ng.ui_model

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.welvilin.vpn.ng.MainApplication
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig
import net.welvilin.vpn.ng.serializable.SerializableUserInfoUser
import net.welvilin.vpn.ng.serializable.getHasPaidNodeAccess
import net.welvilin.vpn.ng.singleton.SingletonLogger
import net.welvilin.vpn.ng.tunnel.PacketCapture
import net.welvilin.vpn.ng.tunnel.PacketCaptureFile
import net.welvilin.vpn.ng.tunnel.PacketCaptureInfo
import net.welvilin.vpn.ng.tunnel.TunnelPhase
import net.welvilin.vpn.ng.tunnel.TunnelRecovery
import net.welvilin.vpn.ng.tunnel.TunnelStatus
import net.welvilin.vpn.ng.ui_service.UiServiceUserInfo

class UiModelAppView : AndroidViewModel {
    constructor(application: Application) : this(application, AppViewDependencies(), null)
    constructor(application: Application, dependencies: AppViewDependencies) : this(
        application,
        dependencies,
        null,
    )

    /**
     * Only null can be passed for the marker. It gives this constructor its own signature so the
     * public two-argument constructor can delegate here without calling itself.
     */
    private constructor(
        application: Application,
        dependencies: AppViewDependencies,
        @Suppress("UNUSED_PARAMETER") marker: Nothing?,
    ) : super(application) {
        this.dependencies = dependencies
        app = application as MainApplication
        logger = app.logger
        tunnelStore = app.tunnelStore
        activeSnapshotRepository = dependencies.activeSnapshotRepository
        serverAccess = dependencies.serverAccess
        userInfoService = UiServiceUserInfo(app, dependencies.coroutineDispatchers, logger)
        appSettingsRepository = AppSettingsRepository(app, dependencies.coroutineDispatchers, logger)
        capacityProjection = dependencies.capacityProjection
        preferences = dependencies.preferences?: app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        val lastNodesStr = preferences.getString("last_node_loads", null)
        val lastCapacityStr = preferences.getString("last_node_capacity", null)
        // Injected server data wins. Otherwise the last persisted loads and capacity are used.
        initialServerData = dependencies.initialServerData
            ?: ServerDataModelDeserializer().deserialize(
                nodeLoads = lastNodesStr,
                nodeCapacity = lastCapacityStr,
                capacityProjection = capacityProjection,
            )

        val firstLaunch = !preferences.getBoolean("has_opened_before", false)

        val prefVpnModeNodeStr = preferences.getString("selected_vpn_mode_node", null)
        val deserializedVpnModeNodes = prefVpnModeNodeStr?.let { json ->
            try {
                val allNodes = initialServerData.getValue()
                // Each non-blank line is "serverId nodeName", split on a single space, with the
                // key lowercased. For example, "DE n1" becomes "de" to "n1". A line with no space
                // throws, and the whole map falls back to null. For a repeated server id the last
                // line wins.
                val selections = json.lines().filter { it.isNotBlank() }.associate {
                    val parts = it.split(" ")
                    parts[0].lowercase() to parts[1]
                }

                // Keeps only the nodes that still exist and match the saved name, keyed by
                // lowercased server id.
                allNodes
                    .filter { selections[it.serverId.lowercase()] == it.nodeName }
                    .associateBy { it.serverId.lowercase() }
            } catch (_: Exception) {
                null
            }

        }

        serverAccess.initializeServerMap(emptyMap())

        // The legacy "APP_MODE" string is consulted only when the boolean preference has never
        // been written.
        val persistedPaidMode = preferences.getBoolean(
            PREF_APP_MODE_PAID,
            preferences.getString("APP_MODE", "free") == "paid",
        )
        dependencies.initialUserInfo?.let {
            _userInfo.value = it
            if (getHasPaidNodeAccess(it)) {
                app.tunnelConnection.clearFailure(
                    TunnelRecovery.ACCOUNT
                )
            }
        }
        initialUserError?.let { _accountRefreshError.value = it }
        // Used when none is injected, with the mode taken from the persisted paid flag.
        _activeSnapshot.value = dependencies.activeSnapshot ?: SerializableSnapshotConfig(
            appMode = if (persistedPaidMode) "PAID_USER" else "FREE_USER",
            selectedCountryCode = "DE",
            generatedAt = 0L,
            expiresAt = 0L,
            syncTimestamp = 0L,
            signature = null,
            signatureFormat = null,
            currentNodeId = "de-main",
            availableServers = {},
            nodeLoads = null,
            signatureVersion = null,
            capacityProjection = null,
            regions = null,
            freeVpnServer = null,
            usageWarning = null,
        )


        // hasCompletedOnboarding is false only on the first launch.
        _uiState.value = UiModelAppState(
            isFirstLaunch = firstLaunch,
            hasCompletedOnboarding = if (firstLaunch) false else true,
            onboardingCurrentPage = 1,
            showDisconnectPrompt = false,
            loggedIn = dependencies.loggedIn,
            remainingTime = initialRemainingTime,
            selectedNode = initialSelectedNode,
            signInUsername = dependencies.signInUsername,
            vpnModeNodes = deserializedVpnModeNodes
        )
    }

    private val dependencies: AppViewDependencies
    private val app: MainApplication
    private val _uiState = MutableStateFlow(UiModelAppState())
    private var logger: SingletonLogger
    private val tunnelStore: TunnelStore
    private val activeSnapshotRepository: ActiveSnapshotRepository
    private val serverAccess: ServerAccess
    private val userInfoService: UiServiceUserInfo
    private val appSettingsRepository: AppSettingsRepository
    private val accountRefreshMutex = Mutex()
    private var lastAccountRefresh = 0L
    private var reportUploading = false
    private val capacityProjection: AccessCapacityProjection
    private val preferences: SharedPreferences

    private val _tunnelStatus = app.tunnelConnection.status


    private val initialServerData: ServerDataModel

    val tunnelStatus = _tunnelStatus.stateIn(
        viewModelScope,
        SharingStarted.Lazily,
        TunnelStatus.inactive()
    )
    private val _accountRefreshError = MutableStateFlow<String?>(null)
    private val _activeSnapshot = MutableStateFlow<SerializableSnapshotConfig?>(null)
    private val _packetCaptureInfo = MutableStateFlow(PacketCaptureInfo())
    private val _userInfo = MutableStateFlow<SerializableUserInfoUser?>(null)

    /**
     * Fetches current user information and updates the stored account state.
     */
    suspend fun refreshUserInfo(): Pair<Boolean, String?> {
        accountRefreshMutex.withLock {
            // The username is captured before the fetch. If the user signs out or switches
            // accounts meanwhile, the result is not stored over the new account's state.
            val usernameAtStart = _uiState.value.signInUsername
            return try {
                val userInfoResult = userInfoService.fetchUserInfoResult()
                // An ended guest session returns failure early and skips the file load below.
                userInfoResult.endedGuestSession?.let { ended ->
                    recoverEndedGuestSession(ended)
                    return Pair(false, app.getString(R.string.guest_session_ended))
                }
                if (userInfoResult.success) {
                    val loadedUserInfo = loadUserInfoFromFile()
                    val stillCurrent = _uiState.value.signInUsername == usernameAtStart &&
                        loadedUserInfo?.username == usernameAtStart
                    if (stillCurrent) {
                        _userInfo.value = loadedUserInfo
                        _accountRefreshError.value = null
                        // elapsedRealtime is monotonic, so wall-clock changes do not affect the
                        // time since the last refresh.
                        lastAccountRefresh = SystemClock.elapsedRealtime()
                        if (getHasPaidNodeAccess(loadedUserInfo)) app.tunnelConnection.clearFailure(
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
                // e.message may be null, so a fixed fallback text is returned.
                Pair(false, e.message ?: "Unknown error occurred")
            }
        }
    }

    /**
     * Launched in viewModelScope, so the refresh is cancelled when the ViewModel is cleared.
     */
    fun problemReportPacketDumpExists() {
        viewModelScope.launch {
            refreshPacketCapture()
        }
    }

    suspend fun refreshPacketCapture() = withContext(Dispatchers.IO) {
        // Same lock as requestPacketCapture and startPacketCapture, so the capture state and
        // reportUploading are read consistently.
        synchronized(app.tunnelConnection) {
            val lifecycle = dependencies.packetCaptureStatus().toInt()
            val tunnelStatus = app.tunnelConnection.status.value
            // A capture still marked ACTIVE is finished unless lifecycle is 1, or lifecycle is 0
            // while the tunnel is connecting.
            if (tunnelStatus.packetCapture == PacketCapture.ACTIVE
                && lifecycle != 1
                && (lifecycle != 0 || tunnelStatus.phase != TunnelPhase.CONNECTING)
            ) app.tunnelConnection.captureFinished()
            val pcap = File(app.filesDir, "welvilin.pcap")
            val size = if (pcap.isFile) pcap.length() else 0L
            _packetCaptureInfo.value = PacketCaptureInfo(
                file = if (size > 24L
                    && lifecycle != 1
                    && lifecycle != -1
                    && app.tunnelConnection.status.value.packetCapture != PacketCapture.ACTIVE
                ) PacketCaptureFile(size, pcap.lastModified())
                else null,
                previousSize = size,
                lifecycle = lifecycle,
            )
        }
    }

    /**
     * Disabling is allowed whenever no report is uploading. Enabling also requires that the active
     * snapshot has no freeVpnServer.
     */
    fun requestPacketCapture(enabled: Boolean) = synchronized(app.tunnelConnection) {
        if (!reportUploading
            && (!enabled || _activeSnapshot.value?.freeVpnServer == null)
        ) {
            app.tunnelConnection.requestPacketCapture(enabled)
        }
    }

    suspend fun startPacketCapture(): Boolean = withContext(Dispatchers.IO) {
        // Only the start runs under the lock. refreshPacketCapture suspends, and a suspension
        // point cannot sit inside a synchronized block.
        val started = synchronized(app.tunnelConnection) {
            !reportUploading
                && app.tunnelConnection.startPacketCapture(dependencies.packetCaptureStart)
        }
        refreshPacketCapture()
        started
    }

    suspend fun finishPacketCapture() = withContext(Dispatchers.IO) {
        app.tunnelConnection.stopPacketCapture(dependencies.packetCaptureStop)
        refreshPacketCapture()
    }
}
