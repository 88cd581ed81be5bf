/*
 * Sealed outcome of database bootstrap: a fresh install, a database already at the target version,
 * or an older version backed up with its file and quick-check result.
 */
package com.quatadex.agent.data.db

import java.io.File

/**
 * 数据库引导结果：首装、已是目标版本，或已备份旧版本后继续。
 */
sealed interface DbBootstrapResult {
    data object FreshInstall : DbBootstrapResult
    data class UpToDate(val version: Int) : DbBootstrapResult
    /** 旧版本数据库已备份；backupFile 为备份文件，quickCheckResult 为校验结果。 */
    data class BackedUp(
        val oldVersion: Int,
        val targetVersion: Int,
        val backupFile: File,
        val quickCheckResult: String,
    ) : DbBootstrapResult
}
