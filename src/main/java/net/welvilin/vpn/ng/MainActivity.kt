/*
 * Runs the user-started VPN connect flow through up to two permission steps before handing off to
 * the tunnel manager. prepareAndConnectVpnService ignores repeat or needless starts and may show a
 * one-time notification rationale dialog. continueToVpnPermission then asks the system for VPN
 * consent, and on consent, or when none is needed, connectPreparedVpn connects with the stored
 * result receiver. pendingConnection and showNotificationRationaleDialog hold the flow's state,
 * survive activity recreation and together decide canRequestInAppReview. Every platform call goes
 * through the replaceable permissionOperations.
 */
package net.welvilin.vpn.ng

import android.Manifest
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.ResultReceiver
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import androidx.activity.ComponentActivity
import band.mud.android.vpn.TunnelManager
import net.welvilin.vpn.ng.ui.UiWelvilinApp
import net.welvilin.vpn.ng.ui.theme.WelvilinVPNTheme

/**
 * Bundle keys under which onSaveInstanceState stores the two flow flags that onCreate reads back.
 */
private const val EXTRA_PENDING_CONNECTION = "pending_connection"
private const val EXTRA_NOTIFICATION_RATIONALE_VISIBLE = "notification_rationale"

class MainActivity : ComponentActivity() {
    /**
     * Held across the asynchronous consent step so connectPreparedVpn can pass it on; each
     * accepted connect attempt overwrites it.
     */
    private var mResultReceiver: ResultReceiver? = null
    /**
     * True from the start of an attempt until consent is granted, refused or preparation throws;
     * while true, further connect requests return at once.
     */
    private var pendingConnection = false
    /**
     * Compose state, so setting it recomposes the content and shows or hides the rationale dialog.
     */
    private var showNotificationRationaleDialog by mutableStateOf(false)
    private val notificationPreferences by lazy {
        getSharedPreferences("connection_permissions", MODE_PRIVATE)
    }
    /**
     * Registered in a property initializer, before the activity starts, as the Activity Result API
     * requires.
     */
    private val vpnPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        onVpnPermissionResult(result.resultCode)
    }
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        // The grant result is not read: whether allowed or refused, the flow continues to VPN
        // consent.
        onNotificationPermissionResult()
    }
    /**
     * needsNotificationRationale is true only on Android 13 or later while POST_NOTIFICATIONS is
     * not granted. connect and disconnect build a new TunnelManager on each call.
     */
    internal var permissionOperations = ConnectionPermissionOperations(
        needsNotificationRationale = {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
        },
        prepareVpn = { VpnService.prepare(this) },
        launchVpnPermission = { intent -> vpnPermissionLauncher.launch(intent) },
        launchNotificationPermission = {
            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        },
        connect = { receiver -> TunnelManager(application as MainApplication).connect(receiver) },
        disconnect = { receiver ->
            TunnelManager(application as MainApplication).disconnect(receiver)
        },
    )

    /**
     * False while a permission step is under way (VPN consent or the notification rationale), so
     * an in-app review prompt never covers it.
     */
    val canRequestInAppReview: Boolean
        get() = !pendingConnection && !showNotificationRationaleDialog

    /**
     * Clears pendingConnection first so a new attempt can start whatever the outcome; any code
     * other than RESULT_OK ends the journey as cancelled.
     */
    internal fun onVpnPermissionResult(resultCode: Int) {
        pendingConnection = false
        if (resultCode == RESULT_OK) {
            connectPreparedVpn()
            return
        }

        (application as MainApplication).vpnJourney.finish(
            outcome = net.welvilin.vpn.ng.diagnostics.JourneyOutcome.CANCELLED,
            reason = net.welvilin.vpn.ng.diagnostics.JourneyReason.PERMISSION_DENIED,
        )
        Toast.makeText(
            this,
            R.string.workflow_permission_cancelled,
            Toast.LENGTH_LONG,
        ).show()
    }

    internal fun onNotificationPermissionResult() {
        continueToVpnPermission()
    }

    fun prepareAndConnectVpnService(resultReceiver: ResultReceiver? = null) {
        // Example: a second tap while the consent dialog is open returns here, keeping the first
        // attempt's receiver.
        if (pendingConnection) return
        if ((application as MainApplication).isWelvilinServiceRunning()) return
        (application as MainApplication).vpnJourney.start(
            net.welvilin.vpn.ng.diagnostics.JourneyStage.VPN_PERMISSION,
        )

        mResultReceiver = resultReceiver
        pendingConnection = true

        // The notification rationale is shown only once before asking for the permission.
        if (
            permissionOperations.needsNotificationRationale() &&
            !notificationPreferences.getBoolean("explained", false)
        ) {
            // The flag is written before the dialog appears, so leaving without answering still
            // means the rationale never shows again.
            notificationPreferences.edit()
                .putBoolean("explained", true)
                .apply()
            // Returns with pendingConnection still true; the dialog's buttons or its dismissal
            // resume the flow.
            showNotificationRationaleDialog = true
            return
        }

        continueToVpnPermission()
    }

    private fun continueToVpnPermission() {
        // Reached directly or from the dialog, so it hides the dialog first. VpnService.prepare
        // returns null when consent was already given, and then the connection starts straight
        // away.
        showNotificationRationaleDialog = false
        try {
            val prepareIntent = permissionOperations.prepareVpn()
            if (prepareIntent != null) {
                permissionOperations.launchVpnPermission(prepareIntent)
            } else {
                connectPreparedVpn()
            }
        } catch (e: Exception) {
            // Any exception from prepare or launch resets pendingConnection so later attempts are
            // not blocked, and records the journey as failed.
            pendingConnection = false
            (application as MainApplication).vpnJourney.finish(
                outcome = net.welvilin.vpn.ng.diagnostics.JourneyOutcome.FAILED,
                reason = net.welvilin.vpn.ng.diagnostics.JourneyReason.PERMISSION_DENIED,
            )
            Toast.makeText(
                this,
                R.string.failed_to_prepare_vpn,
                Toast.LENGTH_LONG,
            ).show()
        }
    }

    private fun connectPreparedVpn() {
        pendingConnection = false
        val mainApplication = application as MainApplication
        // The stage is started here as well as in prepareAndConnectVpnService and then completed
        // before connect runs with the receiver stored at the attempt's start.
        mainApplication.vpnJourney.start(net.welvilin.vpn.ng.diagnostics.JourneyStage.VPN_PERMISSION)
        mainApplication.vpnJourney.complete()
        permissionOperations.connect(mResultReceiver)
    }

    fun disconnectVpnService(resultReceiver: ResultReceiver? = null) {
        // Skips the pending check and permission steps and goes straight to the tunnel manager.
        permissionOperations.disconnect(resultReceiver)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (application as MainApplication).onboardingDiagnostics.appOpened()
        // Restoring the flags keeps a recreated activity from starting a second attempt and shows
        // the dialog again if it was visible; mResultReceiver is not saved, so it is null after
        // recreation.
        pendingConnection = savedInstanceState?.getBoolean(EXTRA_PENDING_CONNECTION) ?: false
        showNotificationRationaleDialog =
            savedInstanceState?.getBoolean(EXTRA_NOTIFICATION_RATIONALE_VISIBLE) ?: false

        enableEdgeToEdge()

        setContent {
            WelvilinVPNTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    UiWelvilinApp()
                    if (showNotificationRationaleDialog) {
                        // Dismissal, such as back or a tap outside, behaves like "not now" and
                        // moves on to VPN consent; "allow" hides the dialog and requests the
                        // notification permission, whose result then continues the flow.
                        AlertDialog(
                            onDismissRequest = ::continueToVpnPermission,
                            confirmButton = {
                                TextButton(
                                    onClick = {
                                        showNotificationRationaleDialog = false
                                        permissionOperations.launchNotificationPermission()
                                    }
                                ) {
                                    Text(stringResource(R.string.notifications_allow))
                                }
                            },
                            dismissButton = {
                                TextButton(onClick = ::continueToVpnPermission) {
                                    Text(stringResource(R.string.notifications_not_now))
                                }
                            },
                            title = { Text(stringResource(R.string.notifications_rationale_title)) },
                            text = { Text(stringResource(R.string.notifications_rationale_body)) },
                        )
                    }
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Written before super so both flags are in the bundle passed up the chain.
        outState.putBoolean(EXTRA_PENDING_CONNECTION, pendingConnection)
        outState.putBoolean(EXTRA_NOTIFICATION_RATIONALE_VISIBLE, showNotificationRationaleDialog)
        super.onSaveInstanceState(outState)
    }
}
