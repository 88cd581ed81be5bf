/*
 * Restores a backup from a stream opened lazily by the caller, which may return null.
 */
package com.quatadex.agent.ui.admin

import com.quatadex.agent.core.storage.BackupRestoreResult
import java.io.InputStream

internal interface AdminBackupRestoreRunner {
    suspend fun restoreFromStream(openStream: () -> InputStream?): BackupRestoreResult
}
