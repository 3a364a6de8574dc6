/*
 * Launches MainActivity with no stored session, expects the start screen, then follows the
 * existing-account link to the password field.
 */
package net.welvilin.vpn.ng

import org.junit.Test
import org.robolectric.Robolectric

class AppStartTest : AppTest() {
    @Test
    fun startsOnTheSignInScreenWithoutASession() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        Screen.waitFor("Start for free")
        Screen.click("I already have an account")
        Screen.waitFor("Password")
    }
}
