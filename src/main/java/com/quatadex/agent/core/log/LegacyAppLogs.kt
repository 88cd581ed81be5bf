/*
 * Redacts legacy app log files, streaming them one newline-terminated record at a time.
 * cleanIfNeeded reads the file once and rewrites it through replaceLogFileAtomically only if some
 * line changes under redactLegacyLogRecord. writeSanitized does the per-record work, and a token
 * left unfinished at the end of one record is carried into the following lines.
 */
package com.quatadex.agent.core.log

import java.io.File
import java.io.IOException
import java.io.Writer

object LegacyAppLogs {
    /**
     * Matches a record header: an optional date, a time with optional seconds and milliseconds, a
     * level letter and the tag.
     */
    private val dailyRecordStart = Regex("""^(?:\d{4}-\d\d-\d\d )?\d\d:\d\d(?::\d\d\.\d{3})? [VDIWE]/QuataDex: """)

    @Throws(IOException::class)
    fun cleanIfNeeded(file: File) {
        val needsClean = file.bufferedReader(Charsets.UTF_8).use { reader ->
            reader.lineSequence().any { line -> LogSanitizer.redactLegacyLogRecord(line) != line }
        }
        if (needsClean) {
            replaceLogFileAtomically(file) { writer ->
                writeSanitized(file, writer)
            }
        }
    }

    fun writeSanitized(file: File, writer: Writer) {
        var tokenCarry: LogSanitizer.TokenArray? = null
        val pending = StringBuilder()

        @Throws(IOException::class)
        fun flushRecord() {
            val currentRecord = pending.toString()
            pending.setLength(0)
            // A token left open by the previous record continues here unless a new record starts.
            val recordToSanitize = when {
                tokenCarry == null -> currentRecord
                dailyRecordStart.containsMatchIn(currentRecord) -> {
                    tokenCarry = null
                    currentRecord
                }
                else -> {
                    val carry = checkNotNull(tokenCarry)
                    val carryEnd = carry.consume(currentRecord, 0)
                    // While the carried token stays open, the whole line's text is withheld; only
                    // the newline written by the caller reaches the output.
                    if (carry.isOpen) return
                    tokenCarry = null
                    currentRecord.substring(carryEnd)
                }
            }
            val sanitized = LogSanitizer.redactLegacyLogRecord(recordToSanitize) { incomplete ->
                tokenCarry = incomplete
            }
            writer.write(LogSanitizer.sanitize(sanitized))
        }

        file.bufferedReader(Charsets.UTF_8).use { reader ->
            val buffer = CharArray(DEFAULT_BUFFER_SIZE)
            var read = reader.read(buffer)
            // Records are split on '\n' across buffer boundaries, and any text after the last
            // newline in a chunk waits in pending for the next read.
            while (read > 0) {
                var segmentStart = 0
                for (i in 0 until read) {
                    if (buffer[i] != '\n') continue
                    pending.append(buffer, segmentStart, i - segmentStart)
                    flushRecord()
                    writer.write("\n")
                    segmentStart = i + 1
                }
                pending.append(buffer, segmentStart, read - segmentStart)
                read = reader.read(buffer)
            }
        }
        // A last line with no trailing newline is still sanitized, but no newline is added after
        // it.
        if (pending.isNotEmpty()) flushRecord()
    }
}
