/*
 * Exercises Logger directly on a temp directory, with a fixed clock in UTC so each log file's name
 * is known in advance. One test checks the level filter and redaction on write. The other checks
 * pruning by age and redaction of token lists left in kept files.
 */
package com.quatadex.agent.core.log

import java.io.File
import java.nio.file.Files
import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LoggerRulesTest {
    private val dir: File = Files.createTempDirectory("logs").toFile()
    /**
     * Fixed epoch milliseconds and UTC fix the daily file's name, and the logcat sink discards its
     * output.
     */
    private val logger = Logger(dir, clock = { 1_767_225_600_000L }, zoneId = ZoneOffset.UTC, logcatSink = { _, _, _ -> })

    @Test
    fun onlyInfoAndAboveReachTheDailyFile() {
        logger.d("T", "debug line")
        logger.w("T", "warn line api_key=sk-abcdef")
        // The daily file is named by the clock's day, as year, month and day digits.
        val text = File(dir, "app-20260101.log").readText()
        assertFalse(text, "debug line" in text)
        // Warnings reach the file, with the api_key value replaced by *** on the same line.
        assertTrue(text, text.endsWith("W/QuataDex: [T] warn line api_key=***\n"))
    }

    @Test
    fun pruningDropsOldFilesAndRedactsTokenListsLeftInKeptOnes() {
        File(dir, "app-20251224.log").writeText("old\n")
        File(dir, "crash-20251201_1.log").writeText("old crash\n")
        val kept = File(dir, "app-20251230.log").apply {
            writeText("2025-12-30 10:00:00.000 I/QuataDex: \"local_token_list\": [\"t1\",\n\"t2\"] tail\n10:00 I/QuataDex: next\n")
        }
        // Prunes relative to the given day: the older app log and the crash log are deleted, and
        // the newer app log stays.
        logger.pruneExpiredLogs(LocalDate.of(2026, 1, 1))
        assertEquals(listOf("app-20251230.log"), dir.list()!!.toList())
        // The token list's values are emptied; the line break that followed them and the rest of
        // the file stay.
        assertEquals("2025-12-30 10:00:00.000 I/QuataDex: \"local_token_list\": []\n tail\n10:00 I/QuataDex: next\n", kept.readText())
    }
}
