package net.welvilin.vpn.ng.network

import android.content.Context
import java.util.concurrent.TimeUnit

import net.welvilin.vpn.ng.serializable.SerializableAppConfig
import net.welvilin.vpn.ng.serializable.SerializableRttSettings
import net.welvilin.vpn.ng.serializable.SerializableSignIn
import net.welvilin.vpn.ng.serializable.SerializableSnapshot
import net.welvilin.vpn.ng.serializable.SerializableUserInfo
import net.welvilin.vpn.ng.singleton.SingletonAppConfig

import okhttp3.OkHttpClient

/**
 * What an upload reads from the device: the pending mark, the saved session and the stored
 * configuration, plus the client and URL rewriting it sends with.
 */
class ConfigurationUploadOperations(private val context: Context) {
    val guard: SessionGuard get() = AccountSession.guard
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    internal fun pending(kind: String): PendingUpload = ConfigurationSync.pending(context, kind)

    fun loadSignIn(): SerializableSignIn? = SerializableSignIn.loadFromFile()

    fun loadConfig(): SerializableAppConfig = SerializableAppConfig.loadFromFile()

    fun loadSnapshot(): SerializableSnapshot = SerializableSnapshot.loadFromFile(context)

    suspend fun loadRtt(): SerializableRttSettings = SerializableRttSettings.loadFromFile(context)

    fun loadUserInfo(): SerializableUserInfo? = SerializableUserInfo.loadFromFile()

    fun url(endpoint: String): String = SingletonAppConfig.getInstance().u(endpoint)
}
