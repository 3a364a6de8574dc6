/*
 * Loads the saved user info on an IO thread, then passes its user to the callback on the main
 * thread.
 */
package net.welvilin.vpn.ng.ui.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.welvilin.vpn.ng.serializable.SerializableUserInfo
import net.welvilin.vpn.ng.serializable.SerializableUserInfoUser

object UserInfoUtils {
    fun loadUserInfo(onResult: (SerializableUserInfoUser?) -> Unit) {
        CoroutineScope(Dispatchers.Main).launch {
            val userInfo =
                withContext(Dispatchers.IO) {
                    SerializableUserInfo.Companion.loadFromFile()
                }
            // The callback gets null if loadFromFile returns null or the info holds no user.
            onResult(userInfo?.user)
        }
    }
}
