package net.welvilin.vpn.ng.ui_model

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.os.PowerManager
import android.preference.PreferenceManager
import androidx.activity.ComponentActivity
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import net.welvilin.vpn.ng.serializable.SerializableSnapshotNodeMode
import net.welvilin.vpn.ng.serializable.SerializableStaticNodeInfo
import net.welvilin.vpn.ng.singleton.ShortestPathEntry
import net.welvilin.vpn.ng.ui_service.CreditProduct

class UiModelAppView(application: Application) : AndroidViewModel(application) {

    fun updateCandidateSnapshotWithRecommendedPath(
        path: ShortestPathEntry
    ) {
        viewModelScope.launch {
            // With no candidate snapshot there is nothing to apply the path to.
            val currentCandidate = _candidateSnapshot.value ?: return@launch
            val nodeMode = currentCandidate.nodeMode
            val availableNodes = staticNodes.getStaticNodes()
            // Resolves a path sid to its static node, falling back to "Auto" when unset or unknown.
            fun nodeForSid(sid: Int): SerializableStaticNodeInfo {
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
            when (nodeMode) {
                SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_BASIC,
                SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_SIMPLE_FEC -> {
                    // Basic and simple-FEC modes use only the prime node, so the path's secondary
                    // sid is ignored. The copy keeps null if the candidate was cleared after the
                    // check above.
                    _candidateSnapshot.update { config ->
                        config?.copy(primeNode = primeNode)
                    }
                }

                SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_ADVANCED,
                SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_MULTI_PATH -> {
                    // Advanced and multi-path modes use both nodes, so both are replaced; either
                    // may fall back to "Auto" independently.
                    _candidateSnapshot.update { config ->
                        config?.copy(
                            primeNode = primeNode,
                            secondaryNode = secondaryNode
                        )
                    }
                }
            }
        }
    }

    fun prepareCreditsBilling() {
        // Guest accounts never use billing.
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
        // Runs on the main thread, synchronously when already there, because the billing flow is
        // launched from the given activity.
        viewModelScope.launch(Dispatchers.Main.immediate) {
            if (_userInfo.value?.guest == true) return@launch
            val username = _uiState.value.signInUsername
            // A purchase is tied to the signed-in username, so an empty one aborts.
            if (username.isEmpty()) {
                logger.e("billing", "MUDEXP_00280: Cannot purchase credit - no username", null)
                return@launch
            }

            try {
                creditsBillingService.launchBillingFlow(product, username, activity)
            } catch (e: Exception) {
                // Cancellation must propagate so the coroutine stops; only other failures are
                // logged and swallowed.
                if (e is CancellationException) throw e
                logger.e("billing", "MUDEXP_00281: Error launching billing flow: ${e.message}", e)
            }
        }
    }

    fun refreshSystemRestrictions() {
        val isDataSavingEnabled = isDataSavingEnabled(app)
        val isBatteryOptimized = isBatteryOptimizingEnabled(app)
        logger.i("system_restrictions", "Battery optimization: enabled=$isBatteryOptimized, exempt=${!isBatteryOptimized}")
        _uiState.update {
            it.copy(
                dataSavingEnabled = isDataSavingEnabled,
                batteryOptimizingEnabled = isBatteryOptimized
            )
        }
    }

    private fun isDataSavingEnabled(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Only the ENABLED status counts; WHITELISTED and DISABLED both read as false.
        return connectivityManager.restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED
    }

    private fun isBatteryOptimizingEnabled(context: Context): Boolean {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // The system reports exemption, so it is negated: true means the app is still subject to
        // battery optimization.
        return !powerManager.isIgnoringBatteryOptimizations(context.packageName)
    }

    fun dismissDataSavingInfoCard() {
        // The card hides at once; the preference is written off the main thread.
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
        // Otherwise only the in-memory state changes and the stored preference is left as it was.
        if (permanently) {
            viewModelScope.launch(Dispatchers.IO) {
                with(PreferenceManager.getDefaultSharedPreferences(app.applicationContext).edit()) {
                    putBoolean("showDestinationHintExplanation", false)
                    apply()
                }
            }
        }
    }
}
