/*
 * Interface to read, write and clear a StoredReport, where read may yield null.
 */
package net.welvilin.vpn.ng.report

interface ReportStore {
    fun read(): StoredReport?

    fun write(report: StoredReport)

    fun clear()
}
