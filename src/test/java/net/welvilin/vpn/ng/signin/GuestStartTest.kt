/*
 * Taps Start for free and checks that the signed-in user is a guest. The stub server's accounts
 * file must also list that username with guest set to true.
 */
package net.welvilin.vpn.ng.signin

import java.io.File
import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.Screen
import net.welvilin.vpn.ng.SignedIn
import net.welvilin.vpn.ng.signin.SignInSteps.model
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class GuestStartTest : AppTest() {
    @Test
    fun startForFreeSignsInAsANewGuest() {
        val app = SignInSteps.start()
        Screen.click("Start for free")
        Screen.waitFor(SignedIn.MAIN)
        val user = app.model().userInfo.value!!
        assertEquals(true, user.guest)
        // The server made this guest for the app: its accounts hold it as a guest.
        val accounts = File("target/stubs/accounts.json").readText()
        // [^}]* keeps the guest flag inside the same JSON object as the username.
        assertTrue(user.username, Regex("\"username\": \"${user.username}\",[^}]*\"guest\": true").containsMatchIn(accounts))
    }
}
