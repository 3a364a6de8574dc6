/*
 * Refreshes sign-in user info by delegating to the view.
 */
package net.welvilin.vpn.ng.ui_model

suspend fun syncSignInData(view: UiModelAppView) {
    view.refreshUserInfo()
}
