/*
 * Stores the user from the given info, or null when the info is null.
 */
package net.welvilin.vpn.ng.ui.model

import net.welvilin.vpn.ng.serializable.SerializableUserInfo

internal fun WelvilinAppViewModel.updateUserInfo(
    userInfoData: SerializableUserInfo?) {
    _userInfo.value = userInfoData?.user
}
