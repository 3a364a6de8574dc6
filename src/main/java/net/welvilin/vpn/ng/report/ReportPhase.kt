package net.welvilin.vpn.ng.report

enum class ReportPhase {
    EDITING,
    SENDING,
    SENT,
    FAILED,
}
