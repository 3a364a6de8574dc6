package net.welvilin.vpn.ng.network

import kotlinx.coroutines.Job

class SessionGuard {
    private var generation = 0L

    /**
     * Each begin invalidates all earlier generations.
     */
    @Synchronized fun begin(): Long {
        generation += 1L
        return generation
    }

    @Synchronized fun current(): Long = generation

    /**
     * Advances only if no other session began since request; otherwise returns null.
     */
    @Synchronized fun beginIfCurrent(request: Long): Long? {
        if (generation != request) return null
        generation += 1L
        return generation
    }

    // Runs the write only while the request's generation is still current and its job, if any, is active.
    @Synchronized fun commit(request: Long, job: Job?, write: () -> Unit): Boolean {
        if (generation != request || job?.isActive == false) return false
        write()
        return true
    }
}
