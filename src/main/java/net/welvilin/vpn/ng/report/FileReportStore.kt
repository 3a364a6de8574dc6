/*
 * Keeps one StoredReport as JSON in a single file and lets callers read, replace or remove it.
 * Read, write and clear are all synchronized on the store instance, so they never overlap for one
 * instance.
 */
package net.welvilin.vpn.ng.report

import java.io.File
import java.io.IOException

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class FileReportStore(private val file: File) : ReportStore {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    @Synchronized
    override fun read(): StoredReport? = try {
        // A missing file, an unreadable file or JSON that cannot be decoded all come back as null,
        // the same as having no draft.
        if (file.isFile) json.decodeFromString<StoredReport>(file.readText()) else null
    } catch (error: Exception) {
        null
    }

    @Synchronized
    override fun write(report: StoredReport) {
        file.parentFile?.mkdirs()
        // Written to a side file first and then renamed over the draft
        val temp = File(file.parentFile, file.name + ".tmp")
        temp.outputStream().use { output ->
            output.write(json.encodeToString(report).toByteArray())
            output.fd.sync()
        }
        if (!temp.renameTo(file)) {
            temp.delete()
            throw IOException("Could not save report draft")
        }
    }

    @Synchronized
    override fun clear() {
        if (file.exists() && !file.delete()) {
            throw IOException("Could not clear report draft")
        }
    }
}
