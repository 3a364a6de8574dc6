/*
 * Opens the Play Store order history page, logging success or failure under the billing tag. If
 * launching fails, it tries once more with the general account page and no app restriction.
 */
package net.welvilin.vpn.ng.ui_model

import android.content.Context
import android.content.Intent
import android.net.Uri

import java.util.concurrent.CancellationException

suspend fun openGooglePlayPurchaseHistory(context: Context, view: UiModelAppView) {
    try {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/orderhistory")).apply {
            // Pinning the package makes startActivity throw when that app cannot handle it, which
            // leads to the fallback.
            setPackage("com.android.vending")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
        view.logger.i("billing","Opened Google Play purchase history")
    } catch (e: Exception) {
        // Cancellation is rethrown so the fallback never swallows coroutine cancellation.
        if (e is CancellationException) throw e
        view.logger.e("billing", "MUDEXP_00287: Error opening Google Play purchase history: ${e.message}", e)
        // Fall back to the general Play Store account page
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account")).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            view.logger.e("billing", "MUDEXP_00288: Error opening Google Play account page: ${e.message}", e)
        }
    }
}
