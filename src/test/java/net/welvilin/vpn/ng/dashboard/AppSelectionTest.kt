/*
 * Checks the connection's per-app mode. Two labelled packages are installed into Robolectric's
 * package manager, and the test connects. It switches the apps row from all apps to selected apps,
 * searches, ticks one app, filters to the ticked ones and applies. The dashboard should come back
 * naming that app.
 */
package net.welvilin.vpn.ng.dashboard

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.Screen
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@Config(qualifiers = "w400dp-h1600dp")
class AppSelectionTest : AppTest() {
    private fun install(packageName: String, label: String) {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The shadow package manager lists the package, so the app's installed-app list can show
        // it under its label.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply { this.packageName = packageName; nonLocalizedLabel = label }
        })
    }

    @Test
    fun installedAppsSearchSelectedOnlyModeAndDone() {
        install("org.example.notes", "Alpha Notes")
        install("org.example.maps", "Beta Maps")
        Dash.startConnected()
        // The dashboard's apps row (route ConnectionApps): full VPN, then per-app mode lists the apps.
        Dash.tap("All apps")
        Screen.waitFor("All apps on this device use the VPN.")
        Dash.tap("Selected apps")
        Screen.waitFor("Beta Maps")
        Screen.type("Search apps", "beta")
        check(!Dash.has("Alpha Notes")) { Screen.texts() }
        Dash.tap("Beta Maps")
        // After typing, the search field shows "beta", so Screen.type finds the field by that text
        // to clear it.
        Screen.type("beta", "")
        Dash.tapTag("apps-selected-filter")
        check(Dash.has("Beta Maps") && !Dash.has("Alpha Notes")) { Screen.texts() }
        Dash.tap("Apply")
        Screen.waitFor("Balance: 5.00 USD", 40)
        check(Dash.has("Beta Maps")) { Screen.texts() }
    }
}
