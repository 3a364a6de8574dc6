package net.welvilin.vpn.ng.shell

import android.content.Context
import java.util.concurrent.TimeUnit
import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.MainActivity
import net.welvilin.vpn.ng.MainApplication
import net.welvilin.vpn.ng.review.InAppReview
import net.welvilin.vpn.ng.SignedIn
import org.robolectric.Robolectric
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
        // The application read its review history at its start: it reads this one (an install used for 8 days) instead.
        MainApplication::class.java.getDeclaredField("inAppReview\$delegate").apply { isAccessible = true }
            .set(MainApplication.instance, lazyOf(InAppReview.create(context)))
        // Robolectric gives the resumed activity no window focus; a device does.
        Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true)
        SignedIn.signIn()
        Screen.idle(3000)
        // The opportunity reserved the request (through canRequestInAppReview) and asked the Play review library.
        assertEquals(3, prefs.getInt("sessions_at_last_request", 0))
        assertEquals(true, prefs.contains("last_requested_at"))
    }
}
