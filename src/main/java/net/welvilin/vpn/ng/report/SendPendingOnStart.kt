package net.welvilin.vpn.ng.report

import kotlinx.coroutines.CoroutineScope

/**
 * Suspends until manager.sendPending returns; private, so only callable within this file.
 */
private suspend fun CoroutineScope.sendPendingOnStart(manager: LogReportManager) {
   manager.sendPending()
}
