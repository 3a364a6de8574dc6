/*
 * Suspends while the requester scrolls its attached content into view.
 */
package net.welvilin.vpn.ng.ui.signup

import androidx.compose.foundation.relocation.BringIntoViewRequester

private suspend fun bringTermsIntoView(termsIntoView: BringIntoViewRequester) {
    termsIntoView.bringIntoView()
}
