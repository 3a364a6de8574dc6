/*
 * Possible results of a diagnostic check, from in-progress CHECKING to SKIPPED.
 */
package net.welvilin.vpn.ng.diagnostics

enum class DiagnosticOutcome { CHECKING, PASS, WARNING, FAIL, INFO, SKIPPED }
