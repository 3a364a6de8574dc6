package net.welvilin.vpn.ng.shell

import android.content.Context
import java.util.concurrent.TimeUnit
import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.Screen
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class InAppReviewTest : AppTest() {
    @Test
    fun signedInScreenAsksPlayForAReviewWhenEligible() {
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context.packageManager).setInstallSourceInfo(context.packageName, "com.android.vending", "com.android.vending")
        val prefs = context.getSharedPreferences("in_app_review", Context.MODE_PRIVATE)
        prefs.edit().putLong("first_used_at", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8))
            .putInt("sessions", 3).commit()
        Shell.start()
        Screen.idle(3000)
        // The opportunity reserved the request (through canRequestInAppReview) and asked the Play review library.
        assertEquals(3, prefs.getInt("sessions_at_last_request", 0))
        assertEquals(true, prefs.contains("last_requested_at"))
    }
}
