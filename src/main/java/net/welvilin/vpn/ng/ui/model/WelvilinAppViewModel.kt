/*
 * Holds the app's screen state as StateFlows and carries out user actions for snapshots, server
 * lists, sign-in, RTT settings, billing, backups and problem reports. Most actions launch a
 * coroutine in viewModelScope, do file or network work on the IO dispatcher, and write results
 * back into the flows, often switching to Main first. Snapshot edits go through a candidate copy,
 * are checked against the user's credit status, and are then persisted by
 * saveActiveSnapshotsState, which writes the list and active id to file and sends a config sync
 * signal. RTT settings are kept in three places at once: the rttSettings flow,
 * WelvilinSingletonRttCheck and a settings file. User info and sign-in data are read from files
 * that the service classes fill, so each network refresh is followed by a reload from file.
 */
package net.welvilin.vpn.ng.ui.model

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.PowerManager
import android.preference.PreferenceManager
import androidx.activity.ComponentActivity
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import net.welvilin.vpn.ng.JniWrapper
import net.welvilin.vpn.ng.MainApplication
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.serializable.WelvilinSerializableBackupItem
import net.welvilin.vpn.ng.serializable.WelvilinSerializableBackupListResponse
import net.welvilin.vpn.ng.serializable.SerializableRttSettings
import net.welvilin.vpn.ng.serializable.SerializableSignIn
import net.welvilin.vpn.ng.serializable.SerializableSnapshot
import net.welvilin.vpn.ng.serializable.SerializableSnapshotAppSelection
import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig
import net.welvilin.vpn.ng.serializable.SerializableSnapshotNodeMode
import net.welvilin.vpn.ng.serializable.SerializableStaticNodeInfo
import net.welvilin.vpn.ng.serializable.SerializableUserInfo
import net.welvilin.vpn.ng.serializable.SerializableUserInfoUser
import net.welvilin.vpn.ng.singleton.WelvilinSingletonAppConfig
import net.welvilin.vpn.ng.singleton.WelvilinSingletonDestinationHints
import net.welvilin.vpn.ng.singleton.WelvilinSingletonLogger
import net.welvilin.vpn.ng.singleton.WelvilinSingletonRttCheck
import net.welvilin.vpn.ng.singleton.WelvilinSingletonStaticNodes
import net.welvilin.vpn.ng.singleton.ShortestPathEntry
import net.welvilin.vpn.ng.ui_service.CreditsBillingService
import net.welvilin.vpn.ng.ui_service.WelvilinProblemReportSubmitResult
import net.welvilin.vpn.ng.ui_service.ProblemReportService
import net.welvilin.vpn.ng.ui_service.SignInService
import net.welvilin.vpn.ng.ui_service.SignOutService
import net.welvilin.vpn.ng.ui_service.SignUpService
import net.welvilin.vpn.ng.ui_service.UserInfoService
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The init block only starts asynchronous loads, so the snapshot, node, RTT and user-info flows
 * show their initial values (empty lists, null, defaults, a single "Auto" entry) until those
 * coroutines finish; callers should not assume data is present right after construction.
 */
class WelvilinAppViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast succeeds only if the process's Application is MainApplication;
     * refreshShortestPaths, confSyncSendSignal and filesDir are all reached through this
     * reference.
     */
    private val app: MainApplication = application.applicationContext as MainApplication

    // UI state
    private val _uiState = MutableStateFlow(WelvilinAppUiState())
    /**
     * All UI flags live in one immutable state object, and every change goes through
     * _uiState.update with copy, which retries atomically, so concurrent updates to different
     * fields do not overwrite each other.
     */
    val uiState: StateFlow<WelvilinAppUiState> = _uiState.asStateFlow()

    /**
     * Public and mutable: the firewall test writes firewallBypassModeEnabled here, signOut clears
     * loginData, and fetchBackups passes its URL through it.
     */
    var appConfig = WelvilinSingletonAppConfig.getInstance()
    private var logger = WelvilinSingletonLogger.getInstance()
    private val staticNodes = WelvilinSingletonStaticNodes.getInstance()
    private val destinationHints = WelvilinSingletonDestinationHints.getInstance()

    private val signUpService = SignUpService()
    private val signInService = SignInService()
    private val signOutService = SignOutService()
    private val userInfoService = UserInfoService()
    private val jniWrapper = JniWrapper.getInstance()
    /**
     * Used only for forceRttSync and resetRtt; settings changes go through
     * WelvilinSingletonRttCheck.updateSettings on the type itself instead.
     */
    private val rttCheck = WelvilinSingletonRttCheck.getInstanceSync()

    private val problemReportService = ProblemReportService(jniWrapper, logger)

    // Billing
    private val creditsBillingService = CreditsBillingService()

    /**
     * Decoder for the backup list response and backup payloads; ignoreUnknownKeys lets extra
     * server fields pass, and isLenient accepts JSON that is not strictly quoted.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    // Snapshot management
    private val _availableSnapshots = MutableStateFlow<List<SerializableSnapshotConfig>>(emptyList())
    val availableSnapshots: StateFlow<List<SerializableSnapshotConfig>> =
        _availableSnapshots.asStateFlow()

    /**
     * Always resolved by id from the saved list, so it is null when the stored activeId matches no
     * snapshot or the list is empty.
     */
    private val _activeSnapshot = MutableStateFlow<SerializableSnapshotConfig?>(null)
    val activeSnapshot: StateFlow<SerializableSnapshotConfig?> = _activeSnapshot.asStateFlow()

    // Snapshot being edited or created (null if none)
    private val _candidateSnapshot = MutableStateFlow<SerializableSnapshotConfig?>(null)
    /**
     * An edited copy that is kept apart from availableSnapshots; changes reach the list and the
     * file only when saveSnapshot is called with it.
     */
    val candidateSnapshot: StateFlow<SerializableSnapshotConfig?> = _candidateSnapshot.asStateFlow()

    // Static nodes management
    private val _staticNodeList =
        MutableStateFlow<List<SerializableStaticNodeInfo>>(
            listOf(
                SerializableStaticNodeInfo(
                    "Auto"
                )
            )
        )
    /**
     * Starts with only the "Auto" entry so a server picker has a choice before loadStaticNodes
     * finishes; loadStaticNodes keeps "Auto" at index 0.
     */
    val staticNodeList: StateFlow<List<SerializableStaticNodeInfo>> = _staticNodeList.asStateFlow()

    private val _rttSettings = MutableStateFlow(SerializableRttSettings())
    val rttSettings: StateFlow<SerializableRttSettings> = _rttSettings.asStateFlow()

    private val _packetDumpExists = MutableStateFlow(false)
    /**
     * Stays false until problemReportPacketDumpExists runs at least once.
     */
    val packetDumpExists: StateFlow<Boolean> = _packetDumpExists.asStateFlow()

    private val _backupList = MutableStateFlow<List<WelvilinSerializableBackupItem>>(emptyList())
    val backupList: StateFlow<List<WelvilinSerializableBackupItem>> = _backupList.asStateFlow()

    private val _isLoadingBackups = MutableStateFlow(false)
    /**
     * True while fetchBackups is running; the finally block there resets it on every path.
     */
    val isLoadingBackups: StateFlow<Boolean> = _isLoadingBackups.asStateFlow()

    // User Info
    private val _userInfo = MutableStateFlow<SerializableUserInfoUser?>(null)
    /**
     * Null until loadUserInfoFromFile finishes, and also null after a load error; isCreditsValid
     * treats null as no credits.
     */
    val userInfo: StateFlow<SerializableUserInfoUser?> = _userInfo.asStateFlow()

    /**
     * The four loads start in this order, but each launches its own coroutine, so they can finish
     * in any order.
     */
    init {
        // Initialize basic state first
        loadSnapshots()
        loadStaticNodes()
        initializeRttSettings()
        loadUserInfoFromFile()

        // Check data saving status
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(app.applicationContext)
        // Each info-card preference defaults to true, so a card shows until its dismiss method
        // stores false; the data-saving and battery flags are read only here and this class does
        // not recheck them later.
        _uiState.update {
            it.copy(
                isDataSavingEnabled = isDataSavingEnabled(app),
                isBatteryOptimizingEnabled = isBatteryOptimizingEnabled(app),
                showDataSavingInfoCard = sharedPreferences.getBoolean("showDataSavingInfoCard", true),
                showBatteryOptimizationInfoCard = sharedPreferences.getBoolean("showBatteryOptimizationInfoCard", true),
                showDestinationHintExplanation = sharedPreferences.getBoolean("showDestinationHintExplanation", true)
            )
        }

        // These two collectors only log; they run until viewModelScope is cancelled.
        viewModelScope.launch {
            availableSnapshots.collect { snapshots ->
                logger.d("snapshots", "Available snapshots: ${snapshots.size}")
            }
        }

        viewModelScope.launch {
            activeSnapshot.collect { snapshot ->
                logger.d("snapshots", "Active snapshot: ${snapshot?.name}")
            }
        }

        viewModelScope.launch {
            // isBillingReady mirrors the billing client's readiness flow for the whole life of the
            // ViewModel, which is how prepareCreditsBilling's reset to false is later cleared.
            creditsBillingService.isBillingClientReadyFlow().collect { isReady ->
                _uiState.update { it.copy(isBillingReady = isReady) }
            }
        }

        // Setup billing service callback for user info refresh
        creditsBillingService.setUserInfoRefreshCallback {
            // Lets the billing service trigger refreshUserInfo, which fetches user info, reloads
            // it from file and then syncs sign-in data.
            refreshUserInfo()
        }
    }

    /**
     * Reads the snapshot file on IO, then publishes the list and the matching active entry on
     * Main, so observers see both values set together.
     */
    private fun loadSnapshots() {
        viewModelScope.launch(Dispatchers.IO) {
            val serializableSnapshot = SerializableSnapshot.loadFromFile(app)
            val snapshots = if (serializableSnapshot.snapshots.isEmpty()) {
                emptyList()
            } else {
                serializableSnapshot.snapshots
            }

            withContext(Dispatchers.Main) {
                _availableSnapshots.value = snapshots
                // Example: activeId "b" with snapshots a, b, c selects b; a stale activeId "x"
                // leaves the active snapshot null.
                _activeSnapshot.value = snapshots.find { it.id == serializableSnapshot.activeId }
            }
        }
    }

    /**
     * Reads the current flow values when the coroutine runs, so callers must update
     * _availableSnapshots and _activeSnapshot before calling. Shortest paths are refreshed before
     * the write, and the sync signal is sent only after saveToFile returns without throwing.
     */
    internal fun saveActiveSnapshotsState() {
        viewModelScope.launch(Dispatchers.IO) {
            app.refreshShortestPaths()
            try {
                val snapshotOut = SerializableSnapshot(
                    snapshots = _availableSnapshots.value,
                    activeId = _activeSnapshot.value?.id
                )
                SerializableSnapshot.saveToFile(app, snapshotOut)
                app.confSyncSendSignal()
            } catch (e: Exception) {
                logger.e("snapshot", "MUDEXP_00099: Error invoking snapshot save from ViewModel: ${e.message}", e)
            }
        }
    }

    /**
     * Load static nodes from singleton with RTT information
     */
    fun loadStaticNodes() {
        // Builds the server list on IO: the fixed "Auto" entry, then one entry per static node,
        // with average and standard-deviation RTT read from jniWrapper by sid at this moment.
        viewModelScope.launch(Dispatchers.IO) {
            val staticNodes = staticNodes.getStaticNodes()

            val nodeInfoList =
                mutableListOf(
                    SerializableStaticNodeInfo(
                        "Auto"
                    )
                )

            // Add static nodes with RTT information
            staticNodes.forEach { node ->
                nodeInfoList.add(
                    SerializableStaticNodeInfo(
                        location = node.location,
                        sid = node.sid,
                        avgRtt = jniWrapper.rttGetAvg(node.sid),
                        stddevRtt = jniWrapper.rttGetStddev(node.sid),
                        ip = node.ip,
                        privateIP = node.privateIP
                    )
                )
            }

            // Sort with Auto first, then alphabetically
            val sortedList =
                buildList {
                    // Example: nodes located "Tokyo", "Berlin" and "Paris" yield Auto, Berlin,
                    // Paris, Tokyo; only the entries after index 0 are sorted, so "Auto" never
                    // moves.
                    add(nodeInfoList.first()) // Auto first element
                    addAll(nodeInfoList.subList(1, nodeInfoList.size).sortedBy { it.location })
                }

            withContext(Dispatchers.Main) {
                _staticNodeList.value = sortedList
            }
        }
    }

    /**
     * Select a snapshot
     */
    fun selectSnapshot(snapshot: SerializableSnapshotConfig) {
        // Persists right away without validateServerSelection; callers that need the credit check
        // use validateActiveSnapshot.
        _activeSnapshot.value = snapshot
        saveActiveSnapshotsState()
    }

    /**
     * Start creating a new snapshot
     */
    fun startNewSnapshot() {
        // saveSnapshot later adds this default config as a new entry unless its id matches an
        // existing one.
        _candidateSnapshot.value = SerializableSnapshotConfig()
    }

    /**
     * Start editing an existing snapshot
     */
    fun startEditingSnapshot(snapshotId: String) {
        // If no snapshot has this id the candidate becomes null, which makes
        // updateCandidateSnapshotField and updateCandidateSnapshotSelectedApps do nothing.
        viewModelScope.launch {
            val snapshots = _availableSnapshots.value
            val snapshot = snapshots.find { it.id == snapshotId }
            _candidateSnapshot.value = snapshot?.copy()
        }
    }

    /**
     * Clear the candidate snapshot
     */
    fun clearCandidateSnapshot() {
        _candidateSnapshot.value = null
    }

    /**
     * Update a field in the candidate snapshot
     */
    fun updateCandidateSnapshotField(updater: (SerializableSnapshotConfig) -> SerializableSnapshotConfig) {
        // Does nothing while there is no candidate, so updater is never called with null.
        _candidateSnapshot.update { current -> current?.let(updater) }
    }

    /**
     * Update selected apps in the candidate snapshot
     */
    fun updateCandidateSnapshotSelectedApps(apps: Set<SerializableSnapshotAppSelection>) {
        _candidateSnapshot.update { current -> current?.copy(selectedApps = apps) }
    }

    /**
     * Save the given snapshot
     */
    suspend fun saveSnapshot(snapshot: SerializableSnapshotConfig): Pair<Boolean, String> =
        withContext(Dispatchers.IO) {
            // Returns (true, "") on success, or (false, message) with either the validation
            // message or the exception text.
            try {
                // Validate server selections first
                val validation = validateServerSelection(snapshot)
                // Validation runs before any change, so a rejected snapshot leaves both the list
                // and the file untouched.
                if (!validation.first) {
                    logger.w("snapshots", "MUDEXP_00313: Cannot save snapshot '${snapshot.name}': ${validation.second}")
                    return@withContext Pair(false, validation.second)
                }

                val currentSnapshots = _availableSnapshots.value.toMutableList()
                // Upsert by id: an existing id is replaced in place, keeping its position, and a
                // new id is appended at the end.
                val existingIndex = currentSnapshots.indexOfFirst { it.id == snapshot.id }

                if (existingIndex != -1) {
                    currentSnapshots[existingIndex] = snapshot
                } else {
                    currentSnapshots.add(snapshot)
                }

                // Flow writes happen on Main; saveActiveSnapshotsState then launches its own IO
                // coroutine, so this method returns before the file is written.
                withContext(Dispatchers.Main) {
                    _availableSnapshots.value = currentSnapshots
                    // Keeps the active snapshot pointing at the updated data when the edited
                    // snapshot is the active one.
                    if (_activeSnapshot.value?.id == snapshot.id) {
                        _activeSnapshot.value = snapshot
                    }
                    saveActiveSnapshotsState()
                }

                return@withContext Pair(true, "")
            } catch (e: Exception) {
                logger.e("snapshots", "MUDEXP_00314: Error saving snapshot '${snapshot.name}': ${e.message}", e)
                return@withContext Pair(false, e.message ?: "Unknown error occurred while saving snapshot")
            }
        }

    /**
     * Delete the given snapshot
     */
    fun deleteSnapshot(snapshot: SerializableSnapshotConfig) {
        viewModelScope.launch(Dispatchers.IO) {
            // Removes every entry with this id; if the id is absent, the list is unchanged but the
            // state is still saved again.
            val updatedSnapshots = _availableSnapshots.value.filter { it.id != snapshot.id }

            withContext(Dispatchers.Main) {
                _availableSnapshots.value = updatedSnapshots
                if (_activeSnapshot.value?.id == snapshot.id) {
                    // Example: deleting active b from a, b, c makes a active; deleting the last
                    // snapshot leaves the active snapshot null.
                    _activeSnapshot.value = updatedSnapshots.firstOrNull()
                }
                saveActiveSnapshotsState()
            }
        }
    }

    /**
     * Records only the vpnIsConnected flag in uiState.
     */
    fun toggleVpnConnection(isConnected: Boolean) {
        _uiState.update { it.copy(vpnIsConnected = isConnected) }
    }

    /**
     * Sets "Testing" first so the UI shows progress, runs the network checks, and then stores the
     * outcome, which also switches bypass mode.
     */
    fun firewallTestStart() {
        firewallTestUpdateState("Testing", false)
        viewModelScope.launch {
            val testSuccess = firewallTestMain()
            if (testSuccess) {
                firewallTestUpdateState("Success", true)
            } else {
                firewallTestUpdateState("Failed", true)
            }

            // Static nodes and destination hints are fetched after every test, whatever its
            // outcome.
            staticNodes.fetchStaticNodes()
            destinationHints.fetchDestinationHints()
        }
    }

    /**
     * "Success" disables firewall bypass mode and "Failed" enables it; any other state, such as
     * "Testing", leaves it unchanged.
     */
    private fun firewallTestUpdateState(firewallTestState: String, firewallTestIsDone: Boolean) {
        if (firewallTestState == "Success") {
            appConfig.firewallBypassModeEnabled = false
        } else if (firewallTestState == "Failed") {
            appConfig.firewallBypassModeEnabled = true
        }

        _uiState.update {
            it.copy(
                firewallTestIsDone = firewallTestIsDone,
                firewallTestState = firewallTestState
            )
        }
    }

    /**
     * Two stages on IO: a TCP connect to a fixed address and port, then, only if that worked, an
     * HTTPS GET; the result is true only when both pass.
     */
    private suspend fun firewallTestMain(): Boolean {
        return withContext(Dispatchers.IO) {
            // The connect timeout is 3000 ms, so a blocked port fails in about three seconds
            // instead of hanging.
            var isSuccessful =
                firewallTestIsPortOpen(
                    "203.0.113.10",
                    10009,
                    3000
                )
            if (!isSuccessful) {
                logger.w("firewall_test", "MUDEXP_00100: Testing to 203.0.113.10:10009 failed.")
            }

            if (isSuccessful) {
                isSuccessful = firewallTestIsHttpGood()
                if (!isSuccessful) {
                    logger.w("firewall_test", "MUDEXP_00101: Fetching to https://vpn-service.example/api/reqheaders failed.")
                }
            }
            return@withContext isSuccessful
        }
    }

    private fun firewallTestIsPortOpen(
        ipAddress: String,
        port: Int,
        timeoutInMs: Int
    ): Boolean {
        return try {
            // use closes the socket on both paths; any exception, including a timeout or an
            // unreachable host, counts as the port being closed.
            Socket().use { socket ->
                socket.connect(
                    InetSocketAddress(
                        ipAddress,
                        port
                    ),
                    timeoutInMs
                )
            }
            true // Connection successful
        } catch (_: Exception) {
            false // Connection failed
        }
    }

    /**
     * Connect, read and write timeouts are each 3 seconds. A non-2xx response logs its body and
     * returns false, and any exception also yields false.
     */
    private fun firewallTestIsHttpGood(): Boolean {
        try {
            val request =
                Request
                    .Builder()
                    .url("https://vpn-service.example/api/reqheaders")
                    .build()

            val client =
                OkHttpClient
                    .Builder()
                    .connectTimeout(
                        3,
                        java.util.concurrent.TimeUnit.SECONDS
                    ).readTimeout(
                        3,
                        java.util.concurrent.TimeUnit.SECONDS
                    ).writeTimeout(
                        3,
                        java.util.concurrent.TimeUnit.SECONDS
                    ).build()

            val response = client.newCall(request).execute()
            if (!response.isSuccessful) {
                logger.w(
                    "firewall_test",
                    "MUDEXP_00102: ${response.body?.string()}"
                )
                response.close()
                return false
            }

            // The body is closed on success so the connection is released even though its content
            // is not read.
            response.body?.close()
            return true
        } catch (e: Exception) {
            logger.e(
                "firewall_test",
                "MUDEXP_00103: $e",
                e
            )
            return false
        }
    }

    // Sign up, return
    // first: success or not (bool)
    // second: err msg (str)
    //
    suspend fun signup(
        username: String,
        password: String,
        email: String
    ): Pair<Boolean, String> = signUpService.signup(username, password, email)

    suspend fun signIn(
        username: String,
        password: String,
        rememberMe: Boolean,
        firewallBypassModeEnabled: Boolean
    ): Pair<Boolean, String> {
        // On success, syncSignInData runs in the background and the result is returned without
        // waiting for it.
        val result = signInService.signIn(username, password, rememberMe, firewallBypassModeEnabled)
        if (result.first) {
            // Sync user info in background after successful sign-in
            syncSignInData()
        }
        return result
    }

    suspend fun signOut(): Boolean {
        // Local login state and UI state are cleared before the server call, so the app counts as
        // signed out even if signOutService fails.
        appConfig.loginData = false

        signInReset()

        return signOutService.signOut()
    }

    // For automatic sign-in on app startup
    //
    suspend fun signInAutoStart() {
        // uiState moves through "SigningIn" to "Success" or "Failed", and signInAutoHasEverTried
        // is set at the end in either case.
        signInAutoUpdateState("SigningIn")

        // Call sign-in
        val result = signInService.signInAuto()
        // Update state after sign-in API
        if (result.first) {
            signInAutoUpdateState("Success")
            // Sync user info in background after successful auto sign-in
            syncSignInData()
        } else {
            signInAutoUpdateState("Failed")
        }

        signInAutoUpdateTried()
    }

    // signInAutoHasEverTried
    private fun signInAutoUpdateTried() {
        // Set after the attempt finishes, not before it, so the UI can tell an auto sign-in still
        // in progress from one that has finished.
        _uiState.update { currentState -> currentState.copy(signInAutoHasEverTried = true) }
    }

    private fun signInAutoUpdateState(signInAutoState: String) {
        _uiState.update { currentState ->
            currentState.copy(
                signInAutoState = signInAutoState
            )
        }
    }

    /**
     * Puts the auto sign-in fields back to their starting values, so after sign-out the UI treats
     * auto sign-in as never tried.
     */
    private fun signInReset() {
        _uiState.update { currentState ->
            currentState.copy(
                signInAutoHasEverTried = false,
                signInAutoState = "SigningIn",
                signInUsername = "",
                signInIsSignedIn = false
            )
        }
    }

    private fun syncSignInData() {
        // Perform background refresh to avoid blocking sign-in UI flow
        viewModelScope.launch {
            // Sync sign-in data
            val signInData = signInService.getLatestSignInData()
            // Published before user info is fetched, so the username shows even if the user-info
            // request fails.
            updateSignInData(signInData)

            try {
                // Refresh and sync user info (tier and credits) in background
                val userInfoResult = userInfoService.fetchUserInfo() // Using Pair here
                // fetchUserInfo writes its data to file on success, so the ViewModel reloads from
                // that file instead of taking the value from the result.
                if (userInfoResult.first) { // Check boolean
                    // User info fetched and saved, now load it into the ViewModel state
                    loadUserInfoFromFile()
                    logger.d("user_info", "Successfully synced user info in background")
                } else {
                    logger.w("user_info", "Failed to sync user info: ${userInfoResult.second}") // Access message
                }
            } catch (e: Exception) {
                logger.e("user_info", "MUDEXP_00301: Error syncing user info: ${e.message}", e)
            }
        }
    }

    /**
     * A user counts as signed in only when a username is present. Example: null data or a null
     * user gives username "" and signInIsSignedIn false.
     */
    private fun updateSignInData(serializableSignIn: SerializableSignIn?) {
        _uiState.update { currentState ->
            currentState.copy(
                signInAutoHasEverTried = true,
                signInUsername = serializableSignIn?.user?.username ?: "",
                signInIsSignedIn = serializableSignIn?.user?.username != null
            )
        }
    }

    /**
     * Check if credits are valid
     */
    private fun isCreditsValid(): Boolean {
        val userInfo = _userInfo.value ?: return false
        // Example: v4User 1 with a voucher is valid, v4User 2 is never valid, and v4User 0 is
        // valid only when payCredits is above 0, such as 5.
        return if (userInfo.v4User != 0) {
            userInfo.v4User == 1 && userInfo.voucher != null
        } else {
            userInfo.payCredits > 0
        }
    }

    /**
     * Check if server is a PBE server
     */
    private fun isPbeServer(serverLocation: String): Boolean = serverLocation.contains("PBE")

    /**
     * Check if server is enabled based on credit status
     */
    private fun isServerEnabled(serverInfo: SerializableStaticNodeInfo): Boolean =
        serverInfo.location == "Auto" || isPbeServer(serverInfo.location) || isCreditsValid()

    /**
     * Validate if a snapshot's server selections are valid based on current credit status
     */
    private fun validateServerSelection(snapshot: SerializableSnapshotConfig): Pair<Boolean, String> {
        // Check primary server
        if (!isServerEnabled(snapshot.selectedPrimaryServer)) {
            // The primary server is checked first, so when both servers fail, only the primary's
            // message comes back. "Auto" and any location containing "PBE" always pass.
            return Pair(
                false,
                getApplication<Application>()
                    .getString(
                        R.string.error_primary_server_requires_credits,
                        snapshot.selectedPrimaryServer.location
                    )
            )
        }

        // Check secondary server
        if (!isServerEnabled(snapshot.selectedSecondaryServer)) {
            return Pair(
                false,
                getApplication<Application>()
                    .getString(
                        R.string.error_secondary_server_requires_credits,
                        snapshot.selectedSecondaryServer.location
                    )
            )
        }

        // Both servers are allowed under the current credit status.
        return Pair(true, "")
    }

    /**
     * Public method to check credit validity for UI components
     */
    fun isCreditsValidForUI(): Boolean = isCreditsValid()

    /**
     * Public method to check if a server is PBE for UI components
     */
    fun isPbeServerForUI(serverLocation: String): Boolean = isPbeServer(serverLocation)

    /**
     * Public method to check if server is enabled for UI components
     */
    fun isServerEnabledForUI(serverInfo: SerializableStaticNodeInfo): Boolean =
        isServerEnabled(serverInfo)

    /**
     * Validate current active snapshot for connection and logging purposes
     */
    fun validateActiveSnapshot(): Pair<Boolean, String> {
        // Without an active snapshot, this reports failure with a fixed message instead of running
        // validation.
        val activeSnapshot = _activeSnapshot.value ?: return Pair(false, "No snapshot selected")
        return validateServerSelection(activeSnapshot)
    }

    /**
     * Initialize RTT settings from file, falling back to defaults on error
     * Also ensures RTT settings are synchronized with WelvilinSingletonRttCheck
     */
    private fun initializeRttSettings() {
        // Loads settings from file and pushes them into both rttSettings and
        // WelvilinSingletonRttCheck; restoreBackup also calls this to apply settings it has just
        // written.
        viewModelScope.launch {
            try {
                // Try to load existing settings from file
                val loadedSettings = SerializableRttSettings.loadFromFile(app.applicationContext)

                _rttSettings.value = loadedSettings

                // Update RTT settings with loaded values
                WelvilinSingletonRttCheck.updateSettings(
                    maxRttTestCycles = loadedSettings.maxRttTestCycles,
                    maxServerSyncCount = loadedSettings.maxServerSyncCount,
                    maxConcurrentPings = loadedSettings.maxConcurrentPings,
                    rttCheckIntervalSeconds = loadedSettings.rttCheckIntervalSeconds,
                    screenOffWaitSeconds = loadedSettings.screenOffWaitSeconds,
                    serviceRunningWaitSeconds = loadedSettings.serviceRunningWaitSeconds,
                    protocol = loadedSettings.rttProtocol
                )

                // If the loaded settings equal the defaults, save them
                if (loadedSettings == SerializableRttSettings()) {
                    // Only settings equal to a fresh SerializableRttSettings() are written back,
                    // through saveRttSettings, which also sends a config sync signal; other loaded
                    // values are not rewritten.
                    saveRttSettings(loadedSettings)
                }
            } catch (e: Exception) {
                logger.e("rtt", "MUDEXP_00104: Error during RTT settings initialization: ${e.message}", e)

                // Fallback to default settings and ensure they're saved
                val defaultSettings = SerializableRttSettings()
                // On any load error, defaults replace memory, the singleton values and the file
                // together, so all three agree again.
                _rttSettings.value = defaultSettings
                // Update RTT settings with default values
                WelvilinSingletonRttCheck.updateSettings(
                    maxRttTestCycles = defaultSettings.maxRttTestCycles,
                    maxServerSyncCount = defaultSettings.maxServerSyncCount,
                    maxConcurrentPings = defaultSettings.maxConcurrentPings,
                    rttCheckIntervalSeconds = defaultSettings.rttCheckIntervalSeconds,
                    screenOffWaitSeconds = defaultSettings.screenOffWaitSeconds,
                    serviceRunningWaitSeconds = defaultSettings.serviceRunningWaitSeconds,
                    protocol = defaultSettings.rttProtocol
                )
                saveRttSettings(defaultSettings)
            }
        }
    }

    /**
     * The StateFlow and WelvilinSingletonRttCheck change at once; the file write follows
     * asynchronously. A failed write is only logged, so memory and file can then differ.
     */
    fun saveRttSettings(settings: SerializableRttSettings) {
        // Update the StateFlow immediately for UI responsiveness
        _rttSettings.value = settings

        // Update RTT settings in WelvilinSingletonRttCheck
        WelvilinSingletonRttCheck.updateSettings(
            maxRttTestCycles = settings.maxRttTestCycles,
            maxServerSyncCount = settings.maxServerSyncCount,
            maxConcurrentPings = settings.maxConcurrentPings,
            rttCheckIntervalSeconds = settings.rttCheckIntervalSeconds,
            screenOffWaitSeconds = settings.screenOffWaitSeconds,
            serviceRunningWaitSeconds = settings.serviceRunningWaitSeconds,
            protocol = settings.rttProtocol
        )

        // Save to file asynchronously
        viewModelScope.launch {
            try {
                // The sync signal is sent only after the file write returns without throwing.
                SerializableRttSettings.saveToFile(app.applicationContext, settings)
                app.confSyncSendSignal()
            } catch (e: Exception) {
                logger.e("rtt", "MUDEXP_00105: Error invoking save RTT settings: ${e.message}", e)
            }
        }
    }

    /**
     * Force RTT synchronization from local data
     */
    fun forceRttSync() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Errors are logged and not rethrown, so callers get no signal of failure.
                rttCheck.forceRttSync()
                logger.d("rtt", "Successfully forced RTT sync")
            } catch (e: Exception) {
                logger.e("rtt", "MUDEXP_00106: Failed to force RTT sync: ${e.message}", e)
            }
        }
    }

    /**
     * Reset all RTT data
     */
    fun resetRtt() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // As with forceRttSync, a failure only shows up in the log.
                rttCheck.resetRtt()
                logger.i("rtt", "Successfully reset RTT data")
            } catch (e: Exception) {
                logger.e("rtt", "MUDEXP_00107: Failed to reset RTT data: ${e.message}", e)
            }
        }
    }

    /**
     * Reset RTT settings to default values
     */
    fun resetRttSettingsToDefault() {
        val defaultSettings = SerializableRttSettings()
        // Going through saveRttSettings updates the flow, the singleton and the file together.
        saveRttSettings(defaultSettings)
        logger.d("rtt", "Reset RTT settings to default values")
    }

    /**
     * Refresh user information from server
     */
    suspend fun refreshUserInfo(): Pair<Boolean, String> {
        try {
            // Returns the service's own message on success, the failure message, or the exception
            // text when the call throws.
            val result = userInfoService.fetchUserInfo() // Using Pair here
            return if (result.first) { // Check boolean
                // Load the fetched data into the ViewModel's state
                loadUserInfoFromFile()
                // Sync sign-in data after user info updates
                syncSignInData()
                logger.d("user", "Successfully refreshed user information")
                Pair(true, result.second) // Return original success pair
            } else {
                logger.w("user", "Failed to refresh user info: ${result.second}") // result.second is message
                Pair(false, result.second) // Access message
            }
        } catch (e: Exception) {
            logger.e("user", "MUDEXP_00310: Error refreshing user info: ${e.message}", e)
            return Pair(false, e.message ?: "Unknown error occurred")
        }
    }

    /**
     * Checks if the packet dump file exists in the app's private storage
     */
    fun problemReportPacketDumpExists() {
        viewModelScope.launch(Dispatchers.IO) {
            val packetFile = File(app.filesDir, "welvilin.pcap")
            // Counts as present only if the path is a regular file with at least one byte; a
            // missing or empty dump gives false.
            _packetDumpExists.value = packetFile.exists() && packetFile.isFile && packetFile.length() > 0
        }
    }

    /**
     * Submits a problem report to the server
     */
    suspend fun problemReportSubmit(
        title: String,
        description: String,
        attachLogs: Boolean,
        attachPacketDump: Boolean
    ): WelvilinProblemReportSubmitResult {
        return withContext(Dispatchers.IO) {
            // The username is sent only while signed in; otherwise null goes to the service.
            val currentUsername = uiState.value.signInUsername.takeIf { uiState.value.signInIsSignedIn }

            val result = problemReportService.submitProblemReport(
                title = title,
                description = description,
                attachLogs = attachLogs,
                attachPacketDump = attachPacketDump,
                currentUsername = currentUsername
            )

            // Refresh the packet dump state after a successful submission with a packet dump
            if (result is WelvilinProblemReportSubmitResult.Success && attachPacketDump) {
                // Rechecks the dump file after a successful submission that included it, since the
                // service may have changed that file.
                problemReportPacketDumpExists()
            }

            result
        }
    }

    /**
     * Updates the currently selected ("candidate") snapshot with the recommended
     * primary and secondary server paths.
     */
    fun updateCandidateSnapshotWithRecommendedPath(path: ShortestPathEntry) {
        viewModelScope.launch {
            // Does nothing when no candidate is being edited.
            val currentCandidateSnap = _candidateSnapshot.value ?: return@launch

            val nodeMode = currentCandidateSnap.nodeMode
            val staticNodesList = staticNodes.getStaticNodes()

            // Create primary server info
            val primaryServerInfo = if (path.pathSidPrimary > 0) {
                // A sid of 0 or less, or a sid that matches no static node, becomes "Auto". RTT
                // fields are set to 0 because the UI shows no live measurements for these entries.
                staticNodesList.find { it.sid == path.pathSidPrimary }?.let { node ->
                    SerializableStaticNodeInfo(
                        location = node.location,
                        sid = node.sid,
                        avgRtt = 0f,
                        stddevRtt = 0f,
                        ip = node.ip,
                        privateIP = node.privateIP
                    )
                } ?: SerializableStaticNodeInfo("Auto")
            } else {
                SerializableStaticNodeInfo("Auto")
            }

            // Create secondary server info
            val secondaryServerInfo = if (path.pathSidSecondary > 0) {
                staticNodesList.find { it.sid == path.pathSidSecondary }?.let { node ->
                    SerializableStaticNodeInfo(
                        location = node.location,
                        sid = node.sid,
                        avgRtt = 0f,
                        stddevRtt = 0f,
                        ip = node.ip,
                        privateIP = node.privateIP
                    )
                } ?: SerializableStaticNodeInfo("Auto")
            } else {
                SerializableStaticNodeInfo("Auto")
            }

            // Update the candidate snapshot based on node mode
            when (nodeMode) {
                // Basic and simple-FEC modes set only the primary server. Example: a path with
                // primary sid 12 and secondary 0 sets primary to node 12 and leaves the secondary
                // unchanged.
                SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_BASIC,
                SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_SIMPLE_FEC -> {
                    _candidateSnapshot.update { current ->
                        current?.copy(selectedPrimaryServer = primaryServerInfo)
                    }
                }
                // Advanced and multi-path modes replace both servers, so a secondary sid of 0 here
                // becomes "Auto".
                SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_ADVANCED,
                SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_MULTI_PATH -> {
                    _candidateSnapshot.update { current ->
                        current?.copy(
                            selectedPrimaryServer = primaryServerInfo,
                            selectedSecondaryServer = secondaryServerInfo
                        )
                    }
                }
            }
        }
    }

    fun prepareCreditsBilling() {
        // isBillingPrepared makes the connection attempt run at most once per ViewModel.
        // isBillingReady is reset to false until the readiness flow collected in init reports
        // otherwise.
        if (!creditsBillingService.isBillingClientReady() && !_uiState.value.isBillingPrepared) {
            _uiState.update { it.copy(isBillingPrepared = true, isBillingReady = false) }

            creditsBillingService.connectBillingClient()
        }
    }

    /**
     * Launch Google Play billing flow for credit purchase
     * UI Thread Safe: Launches coroutine on IO dispatcher for purchase operation
     */
    fun purchaseCredit(sku: String, activity: ComponentActivity) {
        viewModelScope.launch(Dispatchers.IO) {
            // A purchase needs a signed-in username; with an empty one the flow is not launched,
            // and the only trace is a log entry.
            val currentUsername = _uiState.value.signInUsername

            if (currentUsername.isEmpty()) {
                logger.e("billing", "MUDEXP_00280: Cannot purchase credit - no username", null)
                return@launch
            }

            try {
                creditsBillingService.launchBillingFlow(sku, currentUsername, activity)
            } catch (e: Exception) {
                logger.e("billing", "MUDEXP_00281: Error launching billing flow: ${e.message}", e)
            }
        }
    }

    private fun isDataSavingEnabled(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // RESTRICT_BACKGROUND_STATUS_ENABLED means Data Saver is on and this app is not exempt
        // from it.
        return cm.restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED
    }

    private fun isBatteryOptimizingEnabled(context: Context): Boolean {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // True when the system is still applying battery optimizations to this app.
        return !pm.isIgnoringBatteryOptimizations(context.packageName)
    }

    /**
     * Dismisses the data saving information card
     */
    fun dismissDataSavingInfoCard() {
        // The UI hides the card at once, while the preference write is applied asynchronously.
        _uiState.update { it.copy(showDataSavingInfoCard = false) }

        // Save the preference
        viewModelScope.launch(Dispatchers.IO) {
            val sharedPreferences =
                PreferenceManager
                    .getDefaultSharedPreferences(app.applicationContext)
            val editor = sharedPreferences.edit()
            editor.putBoolean("showDataSavingInfoCard", false)
            editor.apply()
        }
    }

    /**
     * Dismisses the battery optimization information card
     */
    fun dismissBatteryOptimizationInfoCard() {
        // Same pattern as the data-saving card: hide it now, persist false in the background.
        _uiState.update { it.copy(showBatteryOptimizationInfoCard = false) }

        // Save the preference
        viewModelScope.launch(Dispatchers.IO) {
            val sharedPreferences =
                PreferenceManager
                    .getDefaultSharedPreferences(app.applicationContext)
            val editor = sharedPreferences.edit()
            editor.putBoolean("showBatteryOptimizationInfoCard", false)
            editor.apply()
        }
    }

    /**
     * Dismisses the destination hint explanation, with option for "don't show again"
     */
    fun dismissDestinationHintExplanation(permanently: Boolean = false) {
        // Always hidden for now; only a permanent dismissal is stored, so otherwise init shows it
        // again the next time the ViewModel is created.
        _uiState.update { it.copy(showDestinationHintExplanation = false) }

        // Save the preference if "don't show again" was selected
        if (permanently) {
            viewModelScope.launch(Dispatchers.IO) {
                val sharedPreferences =
                    PreferenceManager
                        .getDefaultSharedPreferences(app.applicationContext)
                val editor = sharedPreferences.edit()
                editor.putBoolean("showDestinationHintExplanation", false)
                editor.apply()
            }
        }
    }

    fun fetchBackups() {
        // Every failure path empties backupList, so the UI never keeps an older list after a
        // failed fetch.
        viewModelScope.launch(Dispatchers.IO) {
            _isLoadingBackups.value = true
            try {
                val signInInfo = SerializableSignIn.loadFromFile()
                val token = signInInfo?.user?.jwt

                // Without a stored JWT no request is sent.
                if (token.isNullOrEmpty()) {
                    logger.w("backup", "MUDEXP_00282: JWT token not available for fetching backups.")
                    _backupList.value = emptyList()
                    _isLoadingBackups.value = false
                    return@launch
                }

                val client =
                    OkHttpClient
                        .Builder()
                        .connectTimeout(15, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build()

                // The JWT is sent as the Authorization header value exactly as stored.
                val request =
                    Request
                        .Builder()
                        .url(appConfig.u("https://vpn-service.example/api/android/ng/backup"))
                        .addHeader("Authorization", token)
                        .get()
                        .build()

                val response = client.newCall(request).execute()

                val responseBody = response.body?.string()
                if (response.isSuccessful && responseBody != null) {
                    val listResponse =
                        json.decodeFromString<WelvilinSerializableBackupListResponse>(
                            responseBody
                        )
                    // Success needs both HTTP success and a status of 200 in the JSON body, plus a
                    // non-null backups list.
                    if (listResponse.status == 200 && listResponse.backups != null) {
                        _backupList.value = listResponse.backups.toMutableList()
                        logger.i("backup", "Successfully fetched ${listResponse.backups.size} backups.")
                    } else {
                        logger.w(
                            "backup",
                            "MUDEXP_00283: Failed to fetch backups: API status ${listResponse.status}, error: ${listResponse.error}"
                        )
                        _backupList.value = emptyList()
                    }
                } else {
                    logger.w(
                        "backup",
                        "MUDEXP_00284: Failed to fetch backups: HTTP ${response.code}, message: ${response.message}, body: $responseBody"
                    )
                    _backupList.value = emptyList()
                }
                // Closed on both the success and the failure branch; if decoding throws, control
                // jumps to the catch block first.
                response.close()
            } catch (e: Exception) {
                logger.e("backup", "MUDEXP_00285: Error fetching backups: ${e.message}", e)
                _backupList.value = emptyList()
            } finally {
                // Reset in finally so the loading flag clears on every path, including exceptions.
                _isLoadingBackups.value = false
            }
        }
    }

    fun restoreBackup(
        backupItem: WelvilinSerializableBackupItem,
        context: Context
    ) {
        // Applies a backup by writing its RTT settings and snapshots to their files, then
        // reloading both into memory.
        viewModelScope.launch(Dispatchers.IO) {
            // Content of a backup item's JSON
            @Serializable
            class BackupJsonPayload(
                val rttSettings: SerializableRttSettings,
                val snapshot: SerializableSnapshot
            )

            try {
                logger.i("backup", "Attempting to restore backup: ID (if any) ${backupItem.id}, CreatedAt: ${backupItem.createdAtEpoch}")

                /**
                 * A payload that cannot be decoded aborts before any file is written.
                 */
                val payload = json.decodeFromString<BackupJsonPayload>(backupItem.json)

                /**
                 * RTT settings are written before snapshots, so if the snapshot write fails, the
                 * RTT settings stay restored.
                 */
                SerializableRttSettings.saveToFile(context, payload.rttSettings)
                logger.i("backup", "RTT settings restored successfully.")

                /**
                 * Re-reads the file just written and pushes its values into
                 * WelvilinSingletonRttCheck. Without this, the singleton and rttSettings would keep
                 * the old values until the next start.
                 */
                initializeRttSettings()

                SerializableSnapshot.saveToFile(context, payload.snapshot)
                logger.i("backup", "Snapshots restored successfully.")

                /**
                 * Reloads the snapshot list and active id from the file just written. The active
                 * id restored is the one stored in the backup.
                 */
                loadSnapshots()
            } catch (e: Exception) {
                logger.e("backup", "MUDEXP_00286: Error restoring backup: ${e.message}", e)
            }
        }
    }

    fun openGooglePlayPurchaseHistory(context: Context) {
        viewModelScope.launch(Dispatchers.Main) {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/orderhistory"))
                // FLAG_ACTIVITY_NEW_TASK allows starting the activity from a Context that is not
                // an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            } catch (e: Exception) {
                logger.e("billing", "Error opening Google Play purchase history: ${e.message}", e)
            }
        }
    }

    /**
     * Reads user info on IO and publishes it on Main; a read error sets userInfo to null, which
     * isCreditsValid treats as no credits.
     */
    private fun loadUserInfoFromFile() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val loadedUserInfo = SerializableUserInfo.loadFromFile()
                withContext(Dispatchers.Main) {
                    // A file without a user section also gives null.
                    _userInfo.value = loadedUserInfo?.user
                }
            } catch (e: Exception) {
                logger.e("user_info", "MUDEXP_00311: Error loading user info from file: ${e.message}", e)
                withContext(Dispatchers.Main) {
                    _userInfo.value = null
                }
            }
        }
    }
}
