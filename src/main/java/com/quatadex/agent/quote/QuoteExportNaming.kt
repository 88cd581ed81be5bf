/*
 * Builds export file names of the form client_date.extension and writes export files so the target
 * appears only once fully written. buildExportFileName combines sanitizeClientName,
 * formatExportDate and a normalized extension. writeAtomically hands the caller a temporary file
 * beside the target, then moves it over the target inside BackupPublication.publish. The object
 * holds only constants, compiled patterns and an immutable date formatter, so it keeps no state
 * between calls.
 */
package com.quatadex.agent.quote

import com.quatadex.agent.core.storage.BackupPublication
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * 报价文件命名与生成阶段辅助工具。
 */
object QuoteExportNaming {
    /** 联系人未填写时使用的兜底客户名。 */
    const val DEFAULT_TRIAL_CLIENT_NAME = "联系人"

    /**
     * 允许的客户名最大字符数。
     */
    private const val MAX_CLIENT_NAME_CHARS = 40

    /** 非法文件名字符集合，统一匹配并替换为下划线。 */
    private val INVALID_FILENAME_CHARS = Regex("""["/\\:*?<>|.]""")

    /** 用于识别相邻且重复的下划线序列，以便合并为单一下划线。 */
    private val MULTI_UNDERSCORES = Regex("_+")

    /**
     * 日期格式化器，产出纯数字日期串。
     */
    private val DATE_FORMATTER: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyyMMdd")

    /**
     * 格式化导出日期。
     */
    fun formatExportDate(epochMillis: Long, zoneId: ZoneId = ZoneId.systemDefault()): String {
        // Formatting an Instant needs a zone, so the date depends on zoneId. The same millis can
        // fall on different calendar days in different zones.
        return DATE_FORMATTER
            .withZone(zoneId)
            .format(Instant.ofEpochMilli(epochMillis))
    }

    /**
     * 拼装最终文件名：`<客户名>_<日期>.<扩展名>`。
     *
     * @param clientName 客户或联系人姓名；null / 空白则使用 [DEFAULT_TRIAL_CLIENT_NAME]。
     * @param epochMillis 毫秒时间戳。
     * @param extension 扩展名（例如 "pdf"），会去掉前导点号并转为小写。
     * @param zoneId 业务时区；默认 [ZoneId.systemDefault]。
     */
    fun buildExportFileName(
        clientName: String?,
        epochMillis: Long,
        extension: String,
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): String {
        val safeClient = sanitizeClientName(clientName)
        val safeDate = formatExportDate(epochMillis, zoneId)
        // The extension is cleaned, so " .PDF" becomes "pdf". An empty extension leaves the name
        // ending in a dot.
        val ext = extension.trim().trimStart('.').lowercase(Locale.ROOT)
        return "${safeClient}_${safeDate}.${ext}"
    }

    /**
     * 先写入目标目录下的临时文件，再通过 [BackupPublication] 原子移动到目标文件。
     */
    fun writeAtomically(targetFile: File, block: (File) -> Unit): File {
        // parentFile is null for a bare relative name. In that case the temporary file is created
        // relative to the working directory.
        val parentDir = targetFile.parentFile
        if (parentDir != null && !parentDir.exists()) parentDir.mkdirs()
        // 与目标同目录的临时文件
        val tmpFile = File(parentDir, "${targetFile.name}.${System.nanoTime()}.tmp")
        // The nanoTime suffix gives each call its own temporary name, and any leftover file with
        // that name is removed first. Keeping it in the target's directory keeps the move within
        // one file system.
        if (tmpFile.exists()) tmpFile.delete()
        // If block or the move throws, the exception propagates and the target is not replaced.
        try {
            block(tmpFile)
            BackupPublication.publish {
                Files.move(
                    tmpFile.toPath(),
                    targetFile.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            }
        } finally {
            // After a successful move the temporary file no longer exists, so this only deletes
            // leftovers from failed writes.
            if (tmpFile.exists()) tmpFile.delete()
        }
        return targetFile
    }

    /**
     * 清洗客户名，使其可作为文件名使用。
     *
     * 规则：
     * 1. null / 空白 => [DEFAULT_TRIAL_CLIENT_NAME]
     * 2. 非法文件名字符与控制字符统一替换为下划线
     * 3. 多重下划线合并为单一下划线；去除首尾下划线 / 点号 / 空格
     * 4. 限制 [MAX_CLIENT_NAME_CHARS] 个字符
     * 5. 若清洗后为空，再次回落到 [FALLBACK_SANITIZED_NAME]
     *
     * @return 文件系统安全的客户名字符串。
     */
    fun sanitizeClientName(rawClientName: String?): String {
        val trimmed = rawClientName
            ?.trim()
            .orEmpty()
        // Null, empty or whitespace-only input returns the default contact name directly, without
        // any cleaning.
        if (trimmed.isEmpty()) return DEFAULT_TRIAL_CLIENT_NAME

        var working = trimmed
        // 替换所有非法文件名字符为下划线
        working = INVALID_FILENAME_CHARS.replace(working, "_")
        // 替换不可见控制字符
        working = working.replace(Regex("[\\p{Cntrl}]"), "_")
        // 替换连续点号
        working = working.replace("..", "_")
        // 合并重复下划线
        working = working.replace(MULTI_UNDERSCORES, "_")
        // Example: "A/B..C" becomes "A_B__C" after the character replacements, then "A_B_C" after
        // merging, and this trim leaves it unchanged.
        working = working.trim('_', ' ', '.')
        // 限制长度（按字符计数）
        if (working.length > MAX_CLIENT_NAME_CHARS) {
            // Length counts UTF-16 chars, and the cut is trimmed again because it may end on an
            // underscore, space or dot.
            working = working.substring(0, MAX_CLIENT_NAME_CHARS).trim('_', ' ', '.')
        }
        // Input made only of removable characters, such as "...", shrinks to "" and gets the
        // fallback name.
        return working.ifEmpty { FALLBACK_SANITIZED_NAME }
    }

    /** 当用户输入的所有字符都被过滤掉时使用的最终回落名称。 */
    private const val FALLBACK_SANITIZED_NAME = "客户"
}
