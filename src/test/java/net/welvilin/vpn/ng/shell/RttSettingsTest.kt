/*
 * Walks the latency settings editor. The test-cycle value is checked against its 1 to 10 range, a
 * valid 7 is accepted, and leaving with unsaved edits asks first. Save must store 7 cycles with
 * UDP in the view model. The sync and reset actions each need only their confirmation message, and
 * back after saving leaves without a prompt.
 */
package net.welvilin.vpn.ng.shell

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RttSettingsTest : AppTest() {
    /**
     * Finds the last node showing Done, the dialog's button, and reports it enabled when it lacks
     * the Disabled semantics property.
     */
    private fun doneEnabled() = Screen.nodes().last { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Done" }
    }.let { SemanticsProperties.Disabled !in it.config }

    @Test
    fun editRangeCheckSaveSyncResetAndUnsavedChanges() {
        Shell.start()
        Shell.drawer("Settings")
        Shell.clickLast("Latency measurement")
        Shell.clickLast("UDP")
        Shell.clickLast("Test cycles")
        Screen.waitFor("Allowed range: 1 to 10")
        // Below range, above range and non-numeric input must each disable Done; the input is
        // named in the failure message.
        for (bad in listOf("0", "11", "x")) {
            Screen.type("Value", bad)
            assertFalse(bad, doneEnabled())
        }
        Screen.type("Value", "7")
        assertTrue(doneEnabled())
        Shell.clickLast("Done")
        Screen.waitFor("7 times")
        // Leaving with unsaved edits asks; Stay keeps them.
        Screen.click("Navigate back")
        Screen.waitFor("You have unsaved changes. Leave without saving?")
        Shell.clickLast("Stay")
        assertEquals("Latency settings", Shell.title())
        Shell.clickLast("Save")
        Screen.waitFor("UDP, checked every")
        assertEquals("Settings", Shell.title())
        val saved = Shell.model().rttSettings.value
        assertEquals(7, saved.maxRttTestCycles)
        // After choosing UDP, the stored protocol must be 1.
        assertEquals(1, saved.rttProtocol)
        Shell.clickLast("Latency measurement")
        Shell.clickLast("Sync measurements")
        Screen.waitFor("Measurement sync requested.")
        Shell.clickLast("Reset measurements")
        Shell.clickLast("Reset")
        Screen.waitFor("Measurement reset requested.")
        // Saved and unchanged: back leaves without asking.
        Screen.click("Navigate back")
        assertEquals("Settings", Shell.title())
    }
}
