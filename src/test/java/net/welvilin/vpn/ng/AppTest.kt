package net.welvilin.vpn.ng

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import host.MemoryKeyStore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/**
 * Base of the app's tests. Surefire gives each test class its own JVM, since the app's singletons
 * and the native stand-in live in statics. Conscrypt is off, so TLS trusts the JVM's trust store
 * (the stand-in server's CA). The host's stand-ins (stubs/host/src) are on: the shadows through
 * robolectric.properties, the keystore here.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
abstract class AppTest {
    init { MemoryKeyStore.install() }

    /**
     * Plays the host as a device online: its network is connected and validated, which the app's
     * uploads wait for (WorkManager's network constraint).
     */
    protected fun online() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
    }

    /** Plays the host with its network down while [block] runs: every new connection meets a closed port. */
    protected fun <T> offline(block: () -> T): T {
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", "1")
        try {
            return block()
        } finally {
            System.clearProperty("https.proxyHost")
            System.clearProperty("https.proxyPort")
        }
    }
}
