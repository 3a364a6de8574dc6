package net.welvilin.vpn.ng

import host.MemoryKeyStore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode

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
