/*
 * Holds the running flag, findings and optional check time of a diagnostics pass.
 */
package net.welvilin.vpn.ng.diagnostics

data class DiagnosticState(val running: Boolean = false, val findings: List<DiagnosticFinding> = emptyList(), val checkedAt: Long? = null) {
    /**
     * False for an empty list; true if any finding is WARNING or FAIL.
     */
    val needsAttention: Boolean get() = findings.any { it.outcome == DiagnosticOutcome.WARNING || it.outcome == DiagnosticOutcome.FAIL }
}
