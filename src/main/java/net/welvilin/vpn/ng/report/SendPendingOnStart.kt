package net.welvilin.vpn.ng.report

import kotlinx.coroutines.CoroutineScope

/**
 * Suspends until manager.sendPending returns; internal, so LogReportManager.start can run it.
 */
internal suspend fun CoroutineScope.sendPendingOnStart(manager: LogReportManager) {
   manager.sendPending()
}
