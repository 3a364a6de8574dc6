package net.welvilin.vpn.ng.signin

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
        val stored = SignInSteps.guestStore().load()!!
        assertTrue(stored.provisioned)
        assertEquals(true, app.model().userInfo.value?.guest)
        assertEquals(stored.username, app.model().userInfo.value?.username)
    }
}
