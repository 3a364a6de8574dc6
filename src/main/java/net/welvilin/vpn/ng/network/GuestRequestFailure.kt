/*
 * IOException for failed guest requests, with optional HTTP and service statuses.
 */
package net.welvilin.vpn.ng.network

import java.io.IOException

class GuestRequestFailure(
    val httpStatus: Int? = null,
    val serviceStatus: Int? = null
) : IOException("Guest account request failed")
