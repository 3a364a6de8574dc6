/*
 * Immutable report state whose defaults are a default draft in EDITING, not ready, with no
 * progress, failure or receipt.
 */
package net.welvilin.vpn.ng.report

data class ReportState(
    val draft: ReportDraft = ReportDraft(),
    val ready: Boolean = false,
    val phase: ReportPhase = ReportPhase.EDITING,
    val progress: Float? = null,
    val failure: ReportFailure? = null,
    val receipt: ReportReceipt? = null
)
