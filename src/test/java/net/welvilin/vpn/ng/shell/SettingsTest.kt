/*
 * Checks that the Settings switches and the app's state move together. Automatic backup flips the
 * app config's backup flag and Share diagnostics flips the onboarding consent, each read back from
 * the switch's toggle state. The test then opens one licence text, returns to the list and closes
 * it with OK. Last, it confirms that Restore backup and Latency measurement open screens with
 * their own titles.
 */
package net.welvilin.vpn.ng.shell

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.MainApplication
import net.welvilin.vpn.ng.Screen
import net.welvilin.vpn.ng.singleton.SingletonAppConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SettingsTest : AppTest() {
    /**
     * Climbs from the label's node to the first ancestor carrying a toggle state, because the text
     * and the switch are separate nodes. A label with no such ancestor ends in a null-pointer
     * failure.
     */
    private fun switchOn(label: String): Boolean {
        var node = Screen.waitFor(label)
        while (node.config.getOrNull(SemanticsProperties.ToggleableState) == null) node = node.parent!!
        return node.config[SemanticsProperties.ToggleableState] == ToggleableState.On
    }

    @Test
    fun switchesLinksAndLicences() {
        Shell.start()
        Shell.drawer("Settings")
        val config = SingletonAppConfig.getInstance()
        val backup = config.isBackupConfModeEnabled()
        assertEquals(backup, switchOn("Automatic backup"))
        Shell.clickLast("Automatic backup")
        assertEquals(!backup, config.isBackupConfModeEnabled())
        assertEquals(!backup, switchOn("Automatic backup"))
        val consent = MainApplication.instance.onboardingDiagnostics.consent
        // A null consent counts as not sharing.
        val sharing = consent.value == true
        Shell.clickLast("Share diagnostics")
        assertEquals(!sharing, consent.value == true)
        assertEquals(!sharing, switchOn("Share diagnostics"))
        // Licences: the list, one text read from the assets, back, OK.
        Shell.clickLast("Open source licenses")
        Shell.clickLast("Source code notice")
        assertTrue(Screen.texts().any { it.length > 200 })
        Shell.clickLast("Back")
        Screen.waitFor("OpenVPN 3 patch")
        Shell.clickLast("OK")
        assertEquals(null, Screen.find("OpenVPN 3 patch"))
        Shell.clickLast("Restore backup")
        assertEquals("Restore backup", Shell.title())
        Screen.click("Navigate back")
        Shell.clickLast("Latency measurement")
        assertEquals("Latency settings", Shell.title())
    }
}
