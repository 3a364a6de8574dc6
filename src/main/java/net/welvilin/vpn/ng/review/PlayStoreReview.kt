/*
 * Opens this app's Play Store listing. It tries the Play Store app with a market URI first, then
 * the web listing in any handler, and returns whether either one started.
 */
package net.welvilin.vpn.ng.review

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

fun openPlayStoreReview(context: Context): Boolean {
    val destinations =
        listOf(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=net.welvilin.vpn.ng"),
            ).setPackage("com.android.vending"),
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=net.welvilin.vpn.ng"),
            ),
        )
    // An `ActivityNotFoundException` or `SecurityException` moves on to the next destination. Only
    // when every destination fails does the function return false.
    for (destination in destinations) {
        try {
            context.startActivity(destination)
            return true
        } catch (e: ActivityNotFoundException) {
        } catch (e: SecurityException) {
        }
    }
    return false
}
