/*
 * Sets up the app's process-wide services once per process and tracks whether a VPN tunnel was
 * left running. The VPN engine's own process returns early from onCreate, so the lateinit
 * singletons stay unassigned and startup work is skipped there. Otherwise onCreate starts log
 * reporting and onboarding diagnostics, initialises the native layer, loads config and resumes
 * config sync. A marker file in noBackupFilesDir survives process death: recordTunnelStarted
 * creates it and clearTunnelInterruption removes it. If onCreate finds the marker, it restores the
 * interrupted connection, then collects tunnel status to drive review usage and the quick settings
 * tile.
 */
package net.welvilin.vpn.ng

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.service.quicksettings.TileService
import android.util.Log
import androidx.work.Configuration
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import net.welvilin.vpn.ng.diagnostics.OnboardingDiagnostics
import net.welvilin.vpn.ng.diagnostics.VpnJourney
import net.welvilin.vpn.ng.diagnostics.journeyNetwork
import net.welvilin.vpn.ng.network.ConfigurationSync
import net.welvilin.vpn.ng.report.LogReportManager
import net.welvilin.vpn.ng.review.InAppReview
import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig
import net.welvilin.vpn.ng.singleton.SingletonAppConfig
import net.welvilin.vpn.ng.singleton.SingletonApplicationContext
import net.welvilin.vpn.ng.singleton.SingletonBackupConfig
import net.welvilin.vpn.ng.singleton.SingletonConfigSync
import net.welvilin.vpn.ng.singleton.SingletonRttCheck
import net.welvilin.vpn.ng.singleton.SingletonShortest
import net.welvilin.vpn.ng.tunnel.WelvilinTileService
import net.welvilin.vpn.ng.tunnel.OpenVpnEngineService
import net.welvilin.vpn.ng.tunnel.TunnelConnectionState

class MainApplication : Application(), Configuration.Provider {

    private var tag = "Welvilin"
    private val jni by lazy { JniWrapper.getInstance() }
    /**
     * The SupervisorJob keeps one failed child coroutine from cancelling the others, and
     * Main.immediate runs launched work at once when already on the main thread.
     */
    private val applicationScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    val logReports by lazy {
        LogReportManager(
            file = File(noBackupFilesDir, "welvilin-reports.json"),
            appVersion = "5.1.16",
            onError = { throwable ->
                Log.w(tag, "Could not persist automatic log report", throwable)
            },
        )
    }
    val onboardingDiagnostics by lazy {
        OnboardingDiagnostics(
            file = File(noBackupFilesDir, "onboarding-diagnostics.json"),
            appVersion = "5.1.16",
            androidSdk = Build.VERSION.SDK_INT,
            network = { journeyNetwork(this) },
        )
    }
    val vpnJourney by lazy { VpnJourney(onboardingDiagnostics) }
    val tunnelConnection = TunnelConnectionState()
    internal val inAppReview by lazy { InAppReview.create(this) }
    /**
     * Only whether this file exists matters; its contents are never read.
     */
    private val tunnelMarker by lazy { File(noBackupFilesDir, "tunnel-active") }
    var signedInUid: Int? = null
    /**
     * Assigned only outside the engine process, so the delegating methods below throw
     * UninitializedPropertyAccessException if called in that process.
     */
    private lateinit var appConfig: SingletonAppConfig
    private lateinit var rttCheck: SingletonRttCheck
    private lateinit var shortest: SingletonShortest
    private lateinit var backupConfig: SingletonBackupConfig
    private lateinit var confSync: SingletonConfigSync

    init {
        // Set during construction, so getInstance works before onCreate runs; before that it
        // throws an UninitializedPropertyAccessException.
        instance = this
    }

    companion object {
        lateinit var instance: MainApplication
            private set

        // Both forms reach Kotlin callers; the JVM name keeps this apart from the property getter.
        @JvmName("requireInstance")
        fun getInstance(): MainApplication {
            return instance
        }
    }


    override fun onCreate() {

        super.onCreate()
        val context = this

        // The engine process needs none of the setup below, so it stops here.
        if (OpenVpnEngineService.isEngineProcess(context)) {
            return
        }

        SingletonApplicationContext.init(context)

        appConfig = SingletonAppConfig.getInstance()

        rttCheck = SingletonRttCheck.getInstanceSync()

        shortest = SingletonShortest.getInstance()

        backupConfig = SingletonBackupConfig.getInstance()

        confSync = SingletonConfigSync.getInstance()

        // The report manager is handed to the native wrapper before initJni runs.
        jni.logReports = logReports
        logReports.start(applicationScope)
        onboardingDiagnostics.start(applicationScope)
        initJni()

        // The file listing runs on the calling thread and only the deletes move to IO; listFiles
        // may return null, which the safe call skips.
        val deletedFiles = this.cacheDir.listFiles { _, name -> name.startsWith("deleted-packets-") }
        applicationScope.launch(Dispatchers.IO) { deletedFiles?.forEach { it.delete() } }
        rttCheck.init()
        appConfig.loadConfig()
        // The marker exists only if a tunnel was recorded as started and never cleared, for
        // example because the process was killed.
        if (tunnelMarker.exists()) tunnelConnection.restoreInterruptedConnection()
        val reviewUsage = inAppReview.usage
        ConfigurationSync.resume(context)
        applicationScope.launch {
            // This collection lasts as long as applicationScope, so every status change reaches
            // review usage and the tile.
            tunnelConnection.status.collect { status ->
                reviewUsage.onTunnelStatus(status)
                try {
                    WelvilinTileService.instance?.updateTile()
                    TileService.requestListeningState(
                        this@MainApplication,
                        ComponentName(this@MainApplication, WelvilinTileService::class.java),
                    )
                } catch (error: Exception) {
                    // Tile failures are logged and swallowed so collection keeps running for later
                    // statuses.
                    Log.w(tag, "MUDEXP_00332: Failed to update VPN tile", error)
                }
            }
        }
    }

    private fun initJni() {
        val appDir = applicationContext.filesDir
        // Any nonzero result counts as failure, but it is only logged and startup continues.
        if (jni.initJni(appDir.absolutePath) != 0) {
            Log.e(tag, "MUDEXP_00001: initJni() failed.")
        }
    }

    /**
     * WorkManager's on-demand configuration, for hosts that start no manifest content provider
     * (so no androidx.startup initializer) before onCreate. The default process is named, as a
     * device has it, so that WorkManager schedules in the app's own process.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().setDefaultProcessName(packageName).build()

    fun isWelvilinServiceRunning(): Boolean = tunnelConnection.status.value.isActive

    fun recordTunnelStarted() {
        try {
            // createNewFile returns false without throwing when the marker already exists, so
            // repeated calls are harmless.
            tunnelMarker.createNewFile()
        } catch (error: IOException) {
            Log.w(tag, "MUDEXP_00333: Could not record active VPN", error)
        }
    }

    fun clearTunnelInterruption() {
        // delete also returns false when the file is already gone, so the exists check warns only
        // when the marker really remains. The interruption is cleared either way.
        if (!tunnelMarker.delete() && tunnelMarker.exists()) {
            Log.w(tag, "MUDEXP_00334: Could not clear active VPN record")
        }
        tunnelConnection.clearInterruption()
    }

    /**
     * Checks whether the screen is off.
     *
     * @return True if the screen is off or its state can't be read. False if
     * the screen is on.
     */
    fun isWelvilinScreenOff(): Boolean {
        var isScreenOff = true

        try {
            val powerManager = this.getSystemService(Context.POWER_SERVICE) as PowerManager
            isScreenOff = !powerManager.isInteractive
        } catch (err: Exception) {
        }
        return isScreenOff
    }

    /**
     * With forceRefresh left false, the refresh policy is left to SingletonShortest.
     */
    fun refreshShortestPaths(snapshot: SerializableSnapshotConfig, forceRefresh: Boolean = false) =
        shortest.refreshActiveSnapshot(snapshot, forceRefresh)

    fun backupConfigSendSignal() = backupConfig.backupConfigSendSignal()

    fun confSyncSendSignal() = confSync.confSyncSendSignal()

}
