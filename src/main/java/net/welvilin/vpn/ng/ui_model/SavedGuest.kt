/*
 * Returns true only when the stored sign-in's user is a guest.
 */
package net.welvilin.vpn.ng.ui_model

import net.welvilin.vpn.ng.serializable.SerializableSignIn

internal fun savedGuest(): Boolean =
    SerializableSignIn.loadFromFile()?.user?.guest == true
