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
}
