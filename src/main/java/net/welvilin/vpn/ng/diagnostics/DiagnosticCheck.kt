/*
 * Lists five diagnostic check kinds; ordinals follow declaration order, starting with NETWORK at
 * 0.
 */
package net.welvilin.vpn.ng.diagnostics

enum class DiagnosticCheck { NETWORK, DNS, WEB, VPN, EXIT }
