/*
 * Clears the view model's stored user info by setting it to null.
 */
package net.welvilin.vpn.ng.ui.model

internal fun WelvilinAppViewModel.clearUserInfo() {
    _userInfo.value = null
}
