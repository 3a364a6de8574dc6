package net.welvilin.vpn.ng.tunnel

/**
 * Waits until the thread ends, swallowing interrupts so the join is never cut short.
 */
fun Thread.joinAfterClose() {
    var interrupted = false
    while (isAlive) {
        try {
            join()
        } catch (e: InterruptedException) {
            interrupted = true
        }
    }
    if (interrupted) {
        // Restore the caller's interrupted state once the thread has ended.
        Thread.currentThread().interrupt()
    }
}
