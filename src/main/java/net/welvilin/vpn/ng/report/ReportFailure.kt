package net.welvilin.vpn.ng.report

/**
 * NETWORK: the send may not have arrived. SERVER: the server refused it. STORAGE: the draft could
 * not be saved.
 */
enum class ReportFailure {
    NETWORK,
    SERVER,
    STORAGE,
}
