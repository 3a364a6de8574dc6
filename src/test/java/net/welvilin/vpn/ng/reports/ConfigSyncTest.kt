package net.welvilin.vpn.ng.reports

import android.content.Context
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.File
import java.net.InetSocketAddress
import java.net.ProxySelector
import java.util.UUID
import java.util.concurrent.TimeUnit
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import androidx.work.workDataOf
import net.welvilin.vpn.ng.network.ConfigurationSyncWorker
import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.MainApplication
import net.welvilin.vpn.ng.Screen
import net.welvilin.vpn.ng.SignedIn
import net.welvilin.vpn.ng.serializable.SerializableSignIn
import net.welvilin.vpn.ng.singleton.SingletonAppConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Settings saved at start and the backup switch reach the conf and backup endpoints through WorkManager; sign-out cancels. */
class ConfigSyncTest : AppTest() {
    private val app get() = MainApplication.instance
    private val prefs get() = app.getSharedPreferences("pending_configuration_uploads", Context.MODE_PRIVATE)

    /** The unique work of [kind] that ConfigurationSync enqueued, as WorkManager lists it. */
    private fun queued(kind: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork("welvilin-upload-$kind").get()

    /**
     * Runs ConfigurationSyncWorker for [kind] the way WorkManager does (its factory, parameters and executor):
     * its network constraint and delay are not met under Robolectric, whose connectivity callbacks never fire.
     */
    private fun runWorker(kind: String): ListenableWorker.Result {
        val cfg = app.workManagerConfiguration
        val params = androidx.work.WorkerParameters(UUID.randomUUID(), workDataOf("kind" to kind), listOf("welvilin-account-upload"),
            WorkerParameters.RuntimeExtras(), 0, 0, cfg.executor, cfg.workerCoroutineContext,
            WorkManagerTaskExecutor(cfg.taskExecutor), cfg.workerFactory,
            { _, _, _ -> error("no progress") }, { _, _, _ -> error("no foreground") })
        return cfg.workerFactory.createWorkerWithDefaultFallback(app, ConfigurationSyncWorker::class.java.name, params)!!
            .startWork().get(60, TimeUnit.SECONDS)
    }

    @Test
    fun uploadsConfigAndBackupThenSignOutCancels() {
        val account = SignedIn.start()
        val uid = SerializableSignIn.loadFromFile()!!.user!!.uid
        // The RTT settings written at start signal a config upload.
        assertNotNull(prefs.getString("config", null))
        assertTrue(queued("config").any { it.state == WorkInfo.State.ENQUEUED })
        assertEquals(ListenableWorker.Result.failure(), runWorker("other"))
        assertEquals(ListenableWorker.Result.success(), runWorker("config"))
        assertNull(prefs.getString("config", null))
        val conf = File("target/stubs/conf/$uid.json").readText()
        assertTrue(conf.contains("\"rttSettings\"") && conf.contains("\"appConfig\""))
        // Turning backups on signals a backup upload.
        SingletonAppConfig.getInstance().setSyncConfModeEnabled(true)
        assertNotNull(prefs.getString("backup", null))
        assertEquals(ListenableWorker.Result.success(), runWorker("backup"))
        assertNull(prefs.getString("backup", null))
        assertTrue(File("target/stubs/backup/$uid.json").readText().contains("conf_version"))
        // An unreachable server leaves the upload pending for a retry.
        app.confSyncSendSignal()
        val selector = ProxySelector.getDefault()
        ProxySelector.setDefault(ProxySelector.of(InetSocketAddress("127.0.0.1", 1)))
        try { assertEquals(ListenableWorker.Result.retry(), runWorker("config")) } finally { ProxySelector.setDefault(selector) }
        assertNotNull(prefs.getString("config", null))
        // A pending upload is cancelled by signing out and stays marked for the next session.
        app.confSyncSendSignal()
        Screen.click("Open menu")
        clickLast("Sign out")
        clickLast("Sign out")
        Screen.waitFor("Create an account")
        assertTrue(queued("config").all { it.state == WorkInfo.State.CANCELLED })
        assertNotNull(prefs.getString("config", null))
        // Without a session the upload ends without sending; signing in again re-enqueues it.
        assertEquals(ListenableWorker.Result.success(), runWorker("config"))
        assertNotNull(prefs.getString("config", null))
        Screen.type("Password", account.second)
        Screen.click("Sign in")
        Screen.waitFor(SignedIn.MAIN)
        assertTrue(queued("config").any { it.state == WorkInfo.State.ENQUEUED })
    }
}
