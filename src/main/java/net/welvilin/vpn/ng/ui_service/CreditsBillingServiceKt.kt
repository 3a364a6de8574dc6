/*
 * Walks a context's wrapper chain to find the ComponentActivity beneath it, or returns null.
 */
@file:JvmName("CreditsBillingServiceKt")

package net.welvilin.vpn.ng.ui_service

import android.content.Context
import android.content.ContextWrapper
import androidx.activity.ComponentActivity

fun Context.getActivity() : ComponentActivity? {
    var context = this
    while (context is ContextWrapper) {
        if (context is ComponentActivity) {
            return context
        }

        // Unwraps one layer; a base that is no wrapper ends the loop.
        context = context.baseContext
    }

    return null
}
