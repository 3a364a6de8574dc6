/*
 * Host stand-in for Android killing the app's process and starting it again: the process's memory
 * is gone, the device's storage survives. Robolectric gives one app process per JVM (the app keeps
 * process state in statics, and the native stand-in loads into one class loader only), so the next
 * process is a new JVM. restart() plays the user leaving the app (the activity on screen is paused,
 * stopped and its state saved, which Android keeps for the recent apps), copies the app's data
 * directory (files, no_backup, shared_prefs, databases, cache) aside and runs the given JUnit class
 * in a JVM started like this one (same java, class path and options). ShadowProcessStart (through
 * Processes.ApplicationShadow, registered in robolectric.properties) puts the copy in place when Application.onCreate runs,
 * which MainApplication.onCreate calls first; reopen() brings the saved activity back.
 * Limits: the first process is not ended; its main thread stays blocked in restart() while the
 * next one runs, but its background threads may go on. Only the data directory and the saved
 * activity state survive: the in-memory keystore, system settings and granted permissions start
 * afresh.
 */
package host

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Parcel
import androidx.test.platform.app.InstrumentationRegistry
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import java.io.File
import java.lang.management.ManagementFactory
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.StandardCopyOption
import java.util.concurrent.TimeUnit
import kotlin.reflect.KClass
import org.junit.runner.JUnitCore
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowApplication

object ProcessRestart {
    internal const val STORAGE = "host.storage"
    private const val RECENTS = "host.recents"

    /**
     * The app's process dies now and the host starts it again: [nextStart] (a JUnit class whose name
     * surefire does not pick up by itself) runs in the new process, with [settings] as its system
     * properties (the host's settings then, such as its network, or values the test checks
     * against). Fails with the next process's output if it fails.
     */
    fun restart(nextStart: KClass<*>, vararg settings: Pair<String, String>) {
        val storage = Files.createTempDirectory("device-storage")
        val recents = File("$storage.recents")
        leave(recents)
        copy(RuntimeEnvironment.getApplication().dataDir, storage.toFile())
        val log = File("$storage.log")
        val command = listOf(ProcessHandle.current().info().command().get()) +
            ManagementFactory.getRuntimeMXBean().inputArguments +
            settings.map { "-D${it.first}=${it.second}" } +
            listOf("-D$STORAGE=$storage", "-D$RECENTS=$recents", "-cp", System.getProperty("java.class.path"), JUnitCore::class.java.name, nextStart.java.name)
        val process = ProcessBuilder(command).directory(File(System.getProperty("user.dir")))
            .redirectErrorStream(true).redirectOutput(log).start()
        val ended = process.waitFor(15, TimeUnit.MINUTES)
        if (!ended) process.destroyForcibly().waitFor()
        if (!ended || process.exitValue() != 0) {
            throw AssertionError("the next start (${nextStart.simpleName}) failed; its output ($log):\n" + log.readText().takeLast(20_000))
        }
        storage.toFile().deleteRecursively()
        recents.delete()
        log.delete()
    }

    /**
     * The user leaves the app before its process dies: Android pauses and stops the activity on
     * screen and keeps its saved state, with which [reopen] recreates it.
     */
    private fun leave(recents: File) {
        val activity = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).singleOrNull() ?: return
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        instrumentation.callActivityOnPause(activity)
        instrumentation.callActivityOnStop(activity)
        val state = Bundle().also { instrumentation.callActivityOnSaveInstanceState(activity, it) }
        val parcel = Parcel.obtain()
        parcel.writeString(activity.javaClass.name)
        parcel.writeBundle(state)
        recents.writeBytes(parcel.marshall())
        parcel.recycle()
    }

    /**
     * At the next start, the user comes back to the app through the recent apps: Android recreates
     * the activity they left with its saved state. (A start from the launcher after the task was
     * closed builds the activity afresh instead.)
     */
    fun reopen(): ActivityController<out Activity> {
        val bytes = System.getProperty(RECENTS)?.let(::File)?.takeIf(File::isFile)?.readBytes() ?: error("no activity was left")
        val parcel = Parcel.obtain().apply { unmarshall(bytes, 0, bytes.size); setDataPosition(0) }
        val activity = Class.forName(parcel.readString()!!).asSubclass(Activity::class.java)
        val state = parcel.readBundle(activity.classLoader)
        parcel.recycle()
        return Robolectric.buildActivity(activity).setup(state)
    }

    internal fun copy(from: File, to: File) = from.walkTopDown().forEach { file ->
        val target = File(to, file.relativeTo(from).path)
        try {
            if (file.isDirectory) target.mkdirs() else Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        } catch (gone: NoSuchFileException) {
            // Replaced while the process died (a side file renamed over its original): not stored.
        }
    }
}

/**
 * The process's start, before the app's onCreate goes on: the process carries its package's name
 * (a device's package manager gives the application that name; Robolectric leaves it empty), and
 * the storage the previous process left (named by the property host.storage) is put in place.
 * Processes.ApplicationShadow extends it, since a class has one shadow.
 */
@Implements(Application::class)
open class ShadowProcessStart : ShadowApplication() {
    @RealObject private lateinit var application: Application

    @Implementation
    protected fun onCreate() {
        application.applicationInfo.processName = application.applicationInfo.processName ?: application.packageName
        System.getProperty(ProcessRestart.STORAGE)?.let { ProcessRestart.copy(File(it), application.dataDir) }
    }
}
