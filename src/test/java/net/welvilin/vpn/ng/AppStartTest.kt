package net.welvilin.vpn.ng

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @Test
    fun startsOnTheSignInScreenWithoutASession() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        Screen.waitFor("Start for free")
        Screen.click("I already have an account")
        Screen.waitFor("Password")
    }
}
