/*
 * Calls authenticate up to three times. Only codes 552–555 and 558 are retried, after pauses of 1
 * s and then 2 s. Returns the last status with a user-facing message, or null on 200.
 * checkCancelled runs around each attempt so the caller can abort by throwing.
 */
package net.welvilin.vpn.ng.tunnel

internal fun retryAuthentication(
    checkCancelled: () -> Unit,
    authenticate: () -> Int,
    delay: (Long) -> Unit = { milliseconds -> Thread.sleep(milliseconds) },
): Pair<Int, String?> {
    var status = 552
    repeat(3) { attempt ->
        checkCancelled()
        status = authenticate()
        checkCancelled()
        when (status) {
            200 -> return status to null
            // Transient failures: retry with a growing pause
            552, 553, 554, 555, 558 -> if (attempt < 2) delay((attempt + 1) * 1_000L)
            else -> return status to authenticationError(status)
        }
    }
    // Reached only when all three attempts returned a transient code.
    return status to authenticationError(status)
}

private fun authenticationError(status: Int): String = when (status) {
    556 -> "Session expired. Sign in again."
    557 -> "Authentication rejected by server"
    else -> "Could not reach authentication server ($status)"
}
