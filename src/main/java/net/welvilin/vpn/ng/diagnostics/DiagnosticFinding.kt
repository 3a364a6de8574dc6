/*
 * One check's result; a new finding starts as CHECKING with no code or detail.
 */
package net.welvilin.vpn.ng.diagnostics

data class DiagnosticFinding(
    val check: DiagnosticCheck,
    val outcome: DiagnosticOutcome = DiagnosticOutcome.CHECKING,
    val code: DiagnosticCode? = null,
    val detail: String? = null,
)
