/*
 * Outcome of starting a guest session; asPair drops the optional captcha username.
 */
package net.welvilin.vpn.ng.ui_service

data class GuestStartResult(
    val success: Boolean,
    val message: String,
    val captchaUsername: String? = null,
) {
    fun asPair(): Pair<Boolean, String> = success to message
}
