package com.quatadex.agent.core.log

import com.quatadex.agent.core.common.Clock
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Uncaught-exception handler: writes each crash to `crash-yyyyMMdd_HHmmss_SSS.log` in [logsDir]
 * (the name Logger and DiagnosticsZipBuilder look for), then hands the crash to the handler that
 * was installed before. A crash that can't be written goes to [fallbackLogger].
 */
class CrashHandler(
    private val logsDir: File,
    private val clock: Clock,
    private val fallbackLogger: AppLogger,
) : Thread.UncaughtExceptionHandler {

    private var previous: Thread.UncaughtExceptionHandler? = null

    fun install() {
        val current = Thread.getDefaultUncaughtExceptionHandler()
        if (current === this) return
        previous = current
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        try {
            writeCrashLog(thread, throwable)
        } catch (e: Exception) {
            fallbackLogger.e("CrashHandler", "Uncaught exception in ${thread.name}", throwable)
        }
        previous?.uncaughtException(thread, throwable)
    }

    fun writeCrashLog(thread: Thread, throwable: Throwable): File {
        val now = Instant.ofEpochMilli(clock.nowMillis()).atZone(ZoneId.systemDefault())
        logsDir.mkdirs()
        val file = File(logsDir, "crash-${FILE_FORMATTER.format(now)}.log")
        file.writeText(
            "time=${TIME_FORMATTER.format(now)}\nthread=${thread.name}\n${Logger.formatThrowable(throwable)}\n",
            Charsets.UTF_8,
        )
        return file
    }

    private companion object {
        val FILE_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss_SSS")
        val TIME_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")
    }
}
