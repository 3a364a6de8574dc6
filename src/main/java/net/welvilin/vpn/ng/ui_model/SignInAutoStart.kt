/*
 * Returns the saved non-guest username, or an empty string if there is none.
 */
package net.welvilin.vpn.ng.ui_model

import net.welvilin.vpn.ng.serializable.SerializableSignIn

internal class SignInAutoStart {
    fun invoke(): String =
        SerializableSignIn.loadFromFile()?.user?.takeUnless { it.guest }?.username.orEmpty()
}
