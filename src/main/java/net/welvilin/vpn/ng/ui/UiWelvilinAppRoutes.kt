/*
 * Groups three constant string keys for the main, sign-in and sign-up routes.
 */
package net.welvilin.vpn.ng.ui

object UiWelvilinAppRoutes {
    const val MAIN = "main"
    const val SIGN_IN = "sign_in"
    const val SIGN_UP = "sign_up"
}
