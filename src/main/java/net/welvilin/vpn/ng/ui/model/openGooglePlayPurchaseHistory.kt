/*
 * Opens the Play Store order history page. If that launch throws, it falls back to the general
 * Play account page. Any failure is only logged, never rethrown.
 */
package net.welvilin.vpn.ng.ui.model

import android.content.Context
import android.content.Intent
import android.net.Uri

internal fun WelvilinAppViewModel.openGooglePlayPurchaseHistory(context: Context) {
    try {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse("https://play.google.com/store/account/orderhistory")
            // Pinning the package sends the link to the Play Store app. If that app is missing,
            // startActivity throws and the fallback runs.
            setPackage("com.android.vending")
            // NEW_TASK lets the launch work when the context is not an activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        context.startActivity(intent)
        logger.i("billing", "Opened Google Play purchase history")
    } catch (e: Exception) {
        logger.e("billing", "MUDEXP_00287: Error opening Google Play purchase history: ${e.message}", e)

        // Fall back to the general account page without forcing the Play Store package
        try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("https://play.google.com/store/account")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e2: Exception) {
            logger.e("billing", "MUDEXP_00288: Error opening Google Play account page: ${e2.message}", e2)
        }
    }
}
