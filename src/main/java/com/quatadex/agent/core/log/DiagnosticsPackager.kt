/*
 * Builds a zip of diagnostics and offers it through a share sheet. createDiagnosticsZip runs on
 * the IO dispatcher. It reads inbox stage counts, link session state, one database meta entry and
 * the latest relay self-check, and any read that fails becomes a default rather than aborting the
 * export. It then hands this metadata and the logs directory to DiagnosticsZipBuilder.
 * createShareChooserIntent wraps the returned file in a FileProvider content URI for sending.
 */
package com.quatadex.agent.core.log

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.FileProvider
import com.quatadex.agent.R
import com.quatadex.agent.core.common.Clock
import com.quatadex.agent.core.common.DispatchersProvider
import com.quatadex.agent.core.storage.DataPaths
import com.quatadex.agent.data.db.dao.DbMetaDao
import com.quatadex.agent.data.db.dao.ILinkStateDao
import com.quatadex.agent.data.db.dao.InboxDao
import java.io.File
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

class DiagnosticsPackager(
    private val context: Context,
    private val dataPaths: DataPaths,
    private val clock: Clock,
    private val dispatchers: DispatchersProvider,
    private val inboxDao: InboxDao,
    private val iLinkStateDao: ILinkStateDao,
    private val dbMetaDao: DbMetaDao,
    private val relaySelfCheckProvider: RelaySelfCheckProvider,
    private val logger: Logger,
) {
    suspend fun createDiagnosticsZip(): File = withContext(dispatchers.io) {
        dataPaths.ensureDirectories()
        // Pruning runs before the zip is built, so logs it removes are not packaged.
        logger.pruneExpiredLogs()

        val now = clock.nowMillis()
        // The formatter is fixed to UTC, so epoch millis 0 gives "19700101_000000" on every
        // device, naming the file quatadex_diagnostics_19700101_000000.zip.
        val stamp = FILE_TS_FORMATTER.format(Instant.ofEpochMilli(now))
        val outputFile = File(dataPaths.exportsDir, "quatadex_diagnostics_$stamp.zip")

        val inboxCounts = readInboxCountsSafe()

        val iLinkState = runCatching { iLinkStateDao.get() }.getOrNull()

        val dbMeta = runCatching {
            // Only the tokenizer_version key is read; a missing row or a failed read leaves the
            // map empty.
            dbMetaDao.get("tokenizer_version")?.let { mapOf(it.key to it.value) } ?: emptyMap()
        }.getOrDefault(emptyMap())

        val relaySelfCheck = runCatching { relaySelfCheckProvider.readLatestResult() }.getOrNull()

        // Arguments are positional, so their order must match the DiagnosticsMetadata constructor.
        // A missing or unreadable link state is reported as "unbound" with no last poll time.
        val metadata = DiagnosticsMetadata(
            stamp,
            "com.quatadex.agent",
            "1.0.0-preview3",
            3,
            "release",
            Build.MANUFACTURER,
            Build.MODEL,
            Build.VERSION.RELEASE,
            Build.VERSION.SDK_INT,
            1,
            dbMeta,
            inboxCounts,
            iLinkState?.sessionState ?: "unbound",
            iLinkState?.lastPollOkAt,
            relaySelfCheck,
        )

        logger.i("DiagnosticsPackager", "Building diagnostics bundle ${outputFile.name}")
        DiagnosticsZipBuilder.buildZip(
            outputFile,
            dataPaths.logsDir,
            metadata,
        )
    }

    fun createShareChooserIntent(zipFile: File): Intent {
        val authority = "${context.packageName}.fileprovider"
        // The authority must match a declared FileProvider, and the file must lie under its
        // configured paths, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, authority, zipFile)

        val sendIntent = Intent(Intent.ACTION_SEND).apply {
            type = "application/zip"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.diagnostics_share_subject))
            // This grants the receiving app read access to the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        return Intent.createChooser(sendIntent, context.getString(R.string.diagnostics_share_title)).apply {
            // This lets the chooser start from a non-activity context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    // A stage whose count cannot be read is reported as 0.
    private suspend fun readInboxCountsSafe(): Map<String, Int> {
        val stages = listOf("received", "extracted", "needs_client", "archived", "failed")
        return stages.associateWith { stage ->
            runCatching { inboxDao.countByStage(stage).first() }.getOrDefault(0)
        }
    }

    companion object {
        private val FILE_TS_FORMATTER: DateTimeFormatter =
            DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss").withZone(ZoneOffset.UTC)
    }
}
