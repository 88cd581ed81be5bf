/*
 * Sends every log call to a LogcatSink and, for INFO and above, appends it to a per-day file under
 * logsDir. The body, date and file name are computed and sanitized on the calling thread, so a
 * line lands in the file of the moment it was logged even if fileExecutor runs the write later.
 * File appends and pruning share one lock. The first append for a new date, or a manual
 * pruneExpiredLogs call, deletes dated files older than the retention window.
 */
package com.quatadex.agent.core.log

import com.quatadex.agent.core.common.Clock
import com.quatadex.agent.core.common.SystemWallClock
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.Executor
import kotlin.text.Charsets
import kotlin.text.Regex

/**
 * QuataDex 落盘 logger :双写到 Android logcat(始终) + 本地文件(仅 INFO+)。
 * 文件位于 [logsDir] 下，按天 `app-yyyyMMdd.log` 命名。
 *
 * 线程安全:写文件加锁，单次 append 走 stream 直接 flush。
 */
class Logger(
    private val logsDir: File,
    private val clock: Clock = SystemWallClock,
    private val zoneId: ZoneId = ZoneId.systemDefault(),
    private val retentionDays: Int = DEFAULT_RETENTION_DAYS,
    private val logcatSink: LogcatSink = AndroidLogcatSink(),
    private val fileExecutor: Executor = Executor { it.run() },
) : AppLogger, LogFacade {

    // Guards lastCleanedDate and every append, so lines from concurrent executor tasks do not
    // interleave and pruning cannot run during a write.
    private val lock = Any()

    /** 每日首次写入或调用 [pruneExpiredLogs] 时记录已清理的日期。 */
    private var lastCleanedDate: LocalDate? = null

    override fun v(component: String, message: String, throwable: Throwable?) =
        log(LogLevel.VERBOSE, component, message, throwable)

    override fun d(component: String, message: String, throwable: Throwable?) =
        log(LogLevel.DEBUG, component, message, throwable)

    override fun i(component: String, message: String, throwable: Throwable?) =
        log(LogLevel.INFO, component, message, throwable)

    override fun w(component: String, message: String, throwable: Throwable?) =
        log(LogLevel.WARN, component, message, throwable)

    override fun e(component: String, message: String, throwable: Throwable?) =
        log(LogLevel.ERROR, component, message, throwable)

    fun log(level: LogLevel, component: String, message: String, throwable: Throwable? = null) {
        val nowMs = clock.nowMillis()
        val now = Instant.ofEpochMilli(nowMs).atZone(zoneId)
        val rawBody = buildString {
            append('[')
            append(component)
            append("] ")
            append(message)
            if (throwable != null) {
                append('\n')
                append(formatThrowable(throwable))
            }
        }
        // The whole body, stack trace text included, is sanitized before it reaches either logcat
        // or the file.
        val sanitizedBody = LogSanitizer.sanitize(rawBody)
        logcatSink.write(level, LOGCAT_TAG, sanitizedBody)
        // 仅 INFO+ 落盘(DEBUG/VERBOSE 只走 logcat)
        if (level.priority < LogLevel.INFO.priority) return

        val today = now.toLocalDate()
        // For example app-yyyyMMdd.log, taken from the event's date in zoneId rather than the date
        // the executor runs.
        val fileName = "$APP_LOG_PREFIX${DATE_FORMATTER.format(today)}$LOG_EXT"
        val line = buildString {
            append(TIME_FORMATTER.format(now))
            append(' ')
            append(level.label)
            append('/')
            append(LOGCAT_TAG)
            append(": ")
            append(sanitizedBody)
            append('\n')
        }
        // Only IOException and SecurityException are dropped. With the default inline executor,
        // any other exception from the write reaches the caller of log.
        fileExecutor.execute {
            try {
                appendLine(today, fileName, line)
            } catch (_: IOException) {
                // 落盘失败不影响主流程
            } catch (_: SecurityException) {
                // 文件系统权限问题 → 放弃此行
            }
        }
    }

    private fun appendLine(today: LocalDate, fileName: String, line: String) {
        synchronized(lock) {
            // The result of mkdirs is ignored. If the directory still does not exist, opening the
            // stream throws, and log's catch drops the line.
            if (!logsDir.exists()) logsDir.mkdirs()
            // 每日首次落盘触发一次清理
            if (lastCleanedDate != today) {
                pruneExpiredLogsLocked(today)
                lastCleanedDate = today
            }
            val logFile = File(logsDir, fileName)
            // Opened in append mode and closed after each line, so nothing stays buffered between
            // calls.
            FileOutputStream(logFile, true).use { fos ->
                fos.write(line.toByteArray(Charsets.UTF_8))
                fos.flush()
            }
        }
    }

    /** 手动触发清理。 */
    fun pruneExpiredLogs(today: LocalDate = Instant.ofEpochMilli(clock.nowMillis()).atZone(zoneId).toLocalDate()) {
        synchronized(lock) {
            // Recording today here keeps the next append on the same date from pruning again.
            pruneExpiredLogsLocked(today)
            lastCleanedDate = today
        }
    }

    /**
     * 列出当前文件系统上所有 app-yyyyMMdd.log 文件。
     * 按文件名升序返回(最旧 → 最新)。
     */
    fun listRecentAppLogs(): List<File> {
        // listFiles returns null when the directory is missing or unreadable, which yields an
        // empty list. Fixed-width yyyyMMdd names make name order chronological.
        val files = logsDir.listFiles { f ->
            f.isFile && APP_LOG_REGEX.matches(f.name)
        } ?: return emptyList()
        return files.sortedBy { it.name }
    }

    /**
     * 列出当前 logs 目录下的 crash dump 文件(形如 `crash-yyyyMMdd_*.log`),
     * 按文件名升序返回。
     */
    fun listCrashLogs(): List<File> {
        val files = logsDir.listFiles { f ->
            f.isFile && CRASH_LOG_REGEX.matches(f.name)
        } ?: return emptyList()
        return files.sortedBy { it.name }
    }

    private fun pruneExpiredLogsLocked(today: LocalDate) {
        if (!logsDir.exists()) return
        // A file is deleted only if its date is strictly before the cutoff. With 7 retention days,
        // a file dated 7 days ago is kept and one dated 8 days ago is deleted, so today plus 7
        // earlier days remain.
        val cutoff = today.minusDays(retentionDays.toLong())
        logsDir.listFiles()?.forEach { f ->
            if (!f.isFile) return@forEach
            val fileName = f.name
            val logDate = extractLogDate(fileName)
            if (logDate != null && logDate.isBefore(cutoff)) {
                f.delete()
                return@forEach
            }
            // 仅对未过期的 app 日志做旧记录清理,crash 文件不处理
            if (APP_LOG_REGEX.matches(fileName)) {
                try {
                    // A failure here affects only this file and does not stop the loop or the
                    // pending append.
                    LegacyAppLogs.cleanIfNeeded(f)
                } catch (_: IOException) {
                    // 清理失败不影响落盘
                } catch (_: SecurityException) {
                    // 无权限时跳过本文件
                }
            }
        }
    }

    // Returns null for names matching neither pattern and for eight digits that are not a real
    // date, such as a thirteenth month. Prune never deletes such files by age. The !! below holds
    // because matches just succeeded on the same name.
    private fun extractLogDate(fileName: String): LocalDate? {
        return when {
            APP_LOG_REGEX.matches(fileName) -> {
                val dateStr = APP_LOG_REGEX.matchEntire(fileName)!!.groupValues[1]
                runCatching { LocalDate.parse(dateStr, DATE_FORMATTER) }.getOrNull()
            }
            CRASH_LOG_REGEX.matches(fileName) -> {
                val dateStr = CRASH_LOG_REGEX.matchEntire(fileName)!!.groupValues[1]
                runCatching { LocalDate.parse(dateStr, DATE_FORMATTER) }.getOrNull()
            }
            else -> null
        }
    }

    companion object {
        const val DEFAULT_RETENTION_DAYS = 7
        private const val APP_LOG_PREFIX = "app-"
        private const val LOG_EXT = ".log"
        /** logcat tag。 */
        const val LOGCAT_TAG = "QuataDex"
        private val APP_LOG_REGEX = Regex("""^app-(\d{8})\.log$""")
        /** crash dump 文件名:crash-yyyyMMdd_*.log。 */
        private val CRASH_LOG_REGEX = Regex("""^crash-(\d{8})_.*\.log$""")
        private val DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd")
        private val TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")

        /**
         * 把异常栈打印成一段可读文本(用于日志),去掉末尾空白。
         */
        fun formatThrowable(throwable: Throwable): String {
            val sw = StringWriter()
            PrintWriter(sw).use { pw -> throwable.printStackTrace(pw) }
            // use closes the writer, flushing all text into sw. trimEnd drops the trailing newline
            // left by printStackTrace.
            return sw.toString().trimEnd()
        }
    }
}
