/*
 * Logging abstraction: e takes errors with a Throwable, i takes info messages.
 */
package net.welvilin.vpn.ng.ui_service

interface Logger {
    fun e(
        tag: String,
        msg: String,
        t: Throwable,
    )

    fun i(
        tag: String,
        msg: String,
    )
}
