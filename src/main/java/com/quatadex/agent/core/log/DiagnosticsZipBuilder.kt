/*
 * Builds a diagnostics zip from a summary of the metadata, an optional relay self-check JSON, the
 * newest app logs and the newest crash logs, passing every entry through the log sanitizers before
 * it is written. The archive is first written to a sibling ".tmp" file. It replaces the requested
 * path only after the zip stream has closed, so a failed build leaves no partial archive under the
 * final name. The temp file is deleted on success and on failure.
 */
package com.quatadex.agent.core.log

import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object DiagnosticsZipBuilder {
    /**
     * Files are sorted by name and takeLast keeps the highest-sorting ones, so ten matching app
     * logs yield only the last seven in name order.
     */
    private const val MAX_LOG_FILES = 7
    private const val MAX_CRASH_FILES = 10
    private val APP_LOG_REGEX = Regex("^app-\\d{8}\\.log$")
    private val CRASH_LOG_REGEX = Regex("^crash-.*\\.log$")

    fun buildZip(
        outputZipFile: File,
        logsDir: File,
        metadata: DiagnosticsMetadata,
    ): File {
        if (outputZipFile.parentFile?.exists() == false) {
            outputZipFile.parentFile?.mkdirs()
        }

        // The temp file sits in the target's directory, and a leftover one from an earlier run is
        // deleted before writing starts.
        val tmp = File(outputZipFile.parentFile, outputZipFile.name + ".tmp")
        if (tmp.exists()) tmp.delete()

        try {
            ZipOutputStream(FileOutputStream(tmp)).use { zip ->
                zip.writeSanitizedTextEntry("summary.txt", formatSummary(metadata))

                val relaySelfCheck = metadata.relaySelfCheck?.takeIf { it.isNotBlank() }
                if (relaySelfCheck != null) {
                    zip.writeSanitizedTextEntry("relay_self_check.json", relaySelfCheck)
                }

                val appLogs = logsDir.listFiles { f -> f.isFile && APP_LOG_REGEX.matches(f.name) }
                    ?.sortedBy { it.name }
                    ?.takeLast(MAX_LOG_FILES)
                    ?: emptyList()
                appLogs.forEach { file ->
                    zip.putNextEntry(ZipEntry("logs/${file.name}"))
                    // The app log is streamed through writeSanitized rather than read whole; this
                    // writer wraps the zip stream and is flushed but never closed, because closing
                    // it would close the whole archive.
                    val sanitizedWriter = BufferedWriter(
                        OutputStreamWriter(zip, Charsets.UTF_8),
                    )
                    LegacyAppLogs.writeSanitized(file, sanitizedWriter)
                    sanitizedWriter.flush()
                    zip.closeEntry()
                }

                val crashes = logsDir.listFiles { f -> f.isFile && CRASH_LOG_REGEX.matches(f.name) }
                    ?.sortedBy { it.name }
                    ?.takeLast(MAX_CRASH_FILES)
                    ?: emptyList()
                // Each crash file is read fully into memory and then sanitized as one string.
                crashes.forEach { file ->
                    zip.writeSanitizedTextEntry("crashes/${file.name}", file.readText(Charsets.UTF_8))
                }
            }

            if (outputZipFile.exists()) outputZipFile.delete()
            // When renameTo fails, the temp file is copied over the target instead, and the
            // finally block removes the temp either way.
            if (!tmp.renameTo(outputZipFile)) {
                tmp.copyTo(outputZipFile, overwrite = true)
            }
        } finally {
            if (tmp.exists()) tmp.delete()
        }

        return outputZipFile
    }

    @Throws(IOException::class)
    private fun ZipOutputStream.writeSanitizedTextEntry(entryName: String, rawText: String) {
        putNextEntry(ZipEntry(entryName))
        write(LogSanitizer.sanitize(rawText).toByteArray(Charsets.UTF_8))
        closeEntry()
    }

    private fun formatSummary(meta: DiagnosticsMetadata): String = buildString {
        appendLine("DreamFlutter Mobile Diagnostics")
        appendLine("generated_at_utc=${meta.generatedAtUtc}")
        appendLine("application_id=${meta.applicationId}")
        appendLine("version=${meta.versionName} (${meta.versionCode}, ${meta.buildType})")
        appendLine("device=${meta.deviceManufacturer} ${meta.deviceModel}")
        appendLine("android=${meta.androidRelease} (API ${meta.sdkInt})")
        appendLine("db_schema_version=${meta.schemaVersion}")
        appendLine("db_meta=${meta.dbMeta}")
        appendLine("inbox_stage_counts=${meta.inboxStageCounts}")
        appendLine("ilink_session_state=${meta.iLinkSessionState}")
        appendLine("ilink_last_poll_ok_at=${meta.iLinkLastPollOkAt}")
        // This is true exactly when a non-blank self-check exists, which matches the condition for
        // writing relay_self_check.json.
        appendLine("relay_self_check_present=${!meta.relaySelfCheck.isNullOrBlank()}")
    }
}
