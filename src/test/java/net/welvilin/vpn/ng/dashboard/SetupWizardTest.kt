/*
 * Drives the connection setup wizard through per-app scope, a provider and a region. It then
 * recreates the activity on the review step to check that the chosen region survives, connects,
 * and waits for the route.
 */
package net.welvilin.vpn.ng.dashboard

import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.Screen
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = "w400dp-h1400dp")
class SetupWizardTest : AppTest() {
    @Test
    fun wizardKeepsItsDraftThroughRecreationAndConnects() {
        val controller = Dash.start()
        Dash.tap("Set up connection")
        Dash.tap("Selected apps")
        // Per-app scope asks for apps (the app itself is one), then the provider and the region.
        Dash.tapFirstCheckbox()
        Dash.tap("Continue")
        Dash.tap("Welvilin relay servers")
        Dash.tap("JP Tokyo")
        Screen.waitFor("Review")
        // Recreation must not lose the draft: the same review step and region have to show again
        // afterwards.
        controller.recreate()
        Screen.waitFor("Review")
        check(Dash.has("JP Tokyo")) { Screen.texts() }
        Dash.tap("Connect")
        Screen.waitFor("Route ready", 40)
        check(Dash.has("Automatic (JP Tokyo (Tokyo 1))")) { Screen.texts() }
    }
}
