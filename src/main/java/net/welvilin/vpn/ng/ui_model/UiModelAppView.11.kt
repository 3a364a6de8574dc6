package net.welvilin.vpn.ng.ui_model

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import net.welvilin.vpn.ng.MainApplication
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.serializable.ConnectionSettingsError
import net.welvilin.vpn.ng.serializable.SerializableRttSettings
import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig
import net.welvilin.vpn.ng.serializable.SerializableStaticNodeInfo
import net.welvilin.vpn.ng.serializable.SerializableUserInfoUser
import net.welvilin.vpn.ng.serializable.hasPaidNodeAccess
import net.welvilin.vpn.ng.serializable.requiresPaidAccess
import net.welvilin.vpn.ng.serializable.usesSecondaryServer
import net.welvilin.vpn.ng.serializable.validationError
import net.welvilin.vpn.ng.singleton.SingletonLogger
import net.welvilin.vpn.ng.singleton.SingletonRttCheck
import net.welvilin.vpn.ng.tunnel.AutomaticRouteState

class UiModelAppView(application: Application) : AndroidViewModel(application) {
    private lateinit var app: MainApplication
    private lateinit var logger: SingletonLogger

    private lateinit var dependencies: AppViewDependencies
    private lateinit var rttCheck: SingletonRttCheck

    private val _activeSnapshot = MutableStateFlow<SerializableSnapshotConfig?>(null)

    // RTT Settings state flows
    private val _rttSettings = MutableStateFlow(SerializableRttSettings())

    private val _userInfo = MutableStateFlow<SerializableUserInfoUser?>(null)

    private lateinit var automaticRouteState: StateFlow<AutomaticRouteState>

    private companion object

    private fun isCreditsValid(): Boolean {
        // Null user info counts as having no paid access.
        return _userInfo.value?.hasPaidNodeAccess == true
    }

    private fun isPbeServer(serverLocation: String): Boolean {
        return serverLocation.contains("PBE")
    }

    // "Auto" and PBE servers are usable without credits
    private fun isServerEnabled(serverInfo: SerializableStaticNodeInfo): Boolean {
        // "Auto" must match exactly, while PBE only has to appear somewhere in the location,
        // case-sensitively.
        return serverInfo.location == "Auto" || isPbeServer(serverInfo.location) || isCreditsValid()
    }

    private fun validateServerSelection(snapshot: SerializableSnapshotConfig): Pair<Boolean, String> {
        // A free VPN server skips every credit check, including the secondary server.
        if (snapshot.freeVpnServer != null) {
            return true to ""
        }
        if (!isServerEnabled(snapshot.selectedPrimaryServer)) {
            return false to getApplication<Application>().getString(
                R.string.error_primary_server_requires_credits,
                snapshot.selectedPrimaryServer.location
            )
        }
        // The secondary server is only checked for credits when the snapshot actually uses it.
        if (snapshot.usesSecondaryServer && !isServerEnabled(snapshot.selectedSecondaryServer)) {
            return false to getApplication<Application>().getString(
                R.string.error_secondary_server_requires_credits,
                snapshot.selectedSecondaryServer.location
            )
        }
        return true to ""
    }

    fun isCreditsValidForUI(): Boolean {
        return isCreditsValid()
    }

    fun isPbeServerForUI(serverLocation: String): Boolean {
        return isPbeServer(serverLocation)
    }

    fun isServerEnabledForUI(serverInfo: SerializableStaticNodeInfo): Boolean {
        return isServerEnabled(serverInfo)
    }

    fun validateConnectionSettings(snapshot: SerializableSnapshotConfig): Pair<Boolean, String> {
        // Runs before validationError(), so a user without paid access in a paid node mode sees
        // the basic-only message rather than a field-level error.
        if (snapshot.freeVpnServer == null && snapshot.nodeMode.requiresPaidAccess && !isCreditsValid()) {
            return false to app.getString(R.string.connection_basic_only_description)
        }
        val errorRes = when (snapshot.validationError()) {
            null -> null
            ConnectionSettingsError.REGION_NOT_SELECTED -> R.string.editor_region_next
            ConnectionSettingsError.IDENTICAL_SERVERS -> R.string.error_identical_servers
            ConnectionSettingsError.NO_APPS_SELECTED -> R.string.error_per_app_no_apps_selected
            ConnectionSettingsError.INVALID_MTU -> R.string.mtu_desc
            ConnectionSettingsError.SERVER_NOT_SELECTED -> R.string.select_server
        }
        if (errorRes != null) {
            return false to app.getString(errorRes)
        }
        return validateServerSelection(snapshot)
    }

    fun validateActiveSnapshot(): Pair<Boolean, String> {
        // With no active snapshot, the result is always invalid with the choose-server message.
        return _activeSnapshot.value?.let { snapshot ->
            val result = validateConnectionSettings(snapshot)
            // Route readiness is checked only after the settings pass, so a settings error takes
            // precedence over the not-ready message.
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
    private fun initializeRttSettings() = viewModelScope.launch {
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
                // Settings equal to the defaults are written back, which also triggers
                // configChanged.
                saveRttSettings(settings)
            }
        } catch (e: Exception) {
            // Checked first because catching Exception would otherwise swallow coroutine
            // cancellation; rethrowing lets viewModelScope stop this job instead of falling back
            // to defaults and overwriting the file.
            if (e is CancellationException) throw e
            // Convert any exception (including kotlinx.serialization exceptions) to nice log
            logger.e("rtt", "MUDEXP_00104: Error during RTT settings initialization: ${e.message}", e)

            // Use default settings on any error
            val defaultSettings = SerializableRttSettings()
            // Any load failure replaces the current settings with defaults and persists them,
            // discarding the stored file contents.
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
            // State and singleton are already updated before this launch, so a failed save leaves
            // the new settings active in memory while the file keeps the old ones.
            try {
                SerializableRttSettings.saveToFile(app.applicationContext, settings)
                // Runs only when saveToFile did not throw.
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
        // Runs on IO; failures are only logged, and the caller gets no result.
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
        val defaultSettings = SerializableRttSettings()
        // The file write happens asynchronously, so the log line below can appear before the save
        // completes or fails.
        saveRttSettings(defaultSettings)
        logger.d("rtt", "Reset RTT settings to default values")
    }

}
