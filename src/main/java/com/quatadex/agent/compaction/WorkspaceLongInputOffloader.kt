/*
 * Moves user input whose estimated token count is over a threshold into a Markdown file in the
 * workspace. It replaces the text with a pointer and a short preview. Short input passes through
 * untouched. Otherwise, on the IO dispatcher, it picks a client folder or the inbox folder and
 * allocates a timestamped file name that does not collide. It writes the file through a temp file
 * and hashes the bytes. It returns the pointer text with a new AttachmentDraft appended after the
 * existing attachments.
 */
package com.quatadex.agent.compaction

import com.quatadex.agent.chat.AttachmentDraft
import com.quatadex.agent.core.common.Clock
import com.quatadex.agent.core.common.DefaultDispatchersProvider
import com.quatadex.agent.core.common.DispatchersProvider
import com.quatadex.agent.core.common.SystemWallClock
import com.quatadex.agent.core.storage.DataPaths
import com.quatadex.agent.llm.TokenEstimator
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.withContext

class WorkspaceLongInputOffloader(
    private val dataPaths: DataPaths,
    private val clock: Clock = SystemWallClock,
    private val dispatchers: DispatchersProvider = DefaultDispatchersProvider(),
    private val thresholdTokens: Int = LongInputOffloader.DEFAULT_THRESHOLD_TOKENS,
) : LongInputOffloader {

    override suspend fun offloadIfNeeded(
        clientId: Long?,
        text: String,
        existingAttachments: List<AttachmentDraft>,
    ): OffloadedInput {
        val totalTokens = TokenEstimator.estimateText(text)
        // The threshold is inclusive: input estimated at exactly thresholdTokens stays inline.
        if (totalTokens <= thresholdTokens) {
            return OffloadedInput(
                text = text,
                attachments = existingAttachments,
            )
        }

        // Only the file work runs on the IO dispatcher; the token estimate above runs in the
        // caller's context.
        return withContext(dispatchers.io) {
            dataPaths.ensureDirectories()
            // A UTC timestamp to the millisecond keeps most names distinct; allocateUniqueFileName
            // handles any collision that remains.
            val timestamp = TS_FORMATTER.format(Instant.ofEpochMilli(clock.nowMillis()))
            val targetDir = if (clientId != null) {
                File(
                    File(dataPaths.workspaceDir, "01_客户档案/$clientId"),
                    "沟通记录",
                )
            } else {
                // Input with no client id goes to the unsorted inbox folder.
                File(dataPaths.workspaceDir, "05_待归类收件箱")
            }
            if (!targetDir.exists()) {
                targetDir.mkdirs()
            }

            val stem = "long_input_$timestamp"
            val fileName = allocateUniqueFileName(targetDir, stem)
            val targetFile = File(targetDir, fileName)
            val tmpFile = File(targetDir, "$fileName.tmp")
            val bytes = text.toByteArray(Charsets.UTF_8)
            // The checksum covers the exact UTF-8 bytes written, as 64 lowercase hex characters.
            val checksum = MessageDigest.getInstance("SHA-256")
                .digest(bytes)
                .joinToString(separator = "") { "%02x".format(it) }

            try {
                tmpFile.writeBytes(bytes)
                // If the rename returns false, the content is copied instead, overwriting any
                // existing target.
                if (!tmpFile.renameTo(targetFile)) {
                    tmpFile.copyTo(targetFile, overwrite = true)
                }
            } finally {
                // Runs whether the write, rename or copy succeeded or threw; after a successful
                // rename the temp file is already gone.
                if (tmpFile.exists()) {
                    tmpFile.delete()
                }
            }

            // Mirrors targetDir with forward slashes, for the kb_read_file hint and the caption.
            val relativePath = if (clientId != null) {
                "01_客户档案/$clientId/沟通记录/$fileName"
            } else {
                "05_待归类收件箱/$fileName"
            }
            
            // The preview keeps the first 180 characters of the trimmed text, flattened onto one
            // line.
            val preview = text.trim().take(PREVIEW_CHAR_LIMIT).replace('\n', ' ')
            val visibleContent = buildString {
                append("[超长文本已自动转存为附件文件（约 $totalTokens tokens），请使用 `kb_read_file` 读取路径 `$relativePath` 查看全文。]\n")
                if (preview.isNotEmpty()) {
                    append("\n内容预览：")
                    append(preview)
                    // The check uses the untrimmed length, so 178 characters plus 5 trailing
                    // spaces still get "...".
                    if (text.length > PREVIEW_CHAR_LIMIT) append("...")
                }
            }.trim()

            val attachment = AttachmentDraft(
                path = targetFile.absolutePath,
                mime = "text/markdown",
                sha256 = checksum,
                visionCaption = "超长输入全文（约 $totalTokens tokens），工作区路径：$relativePath",
            )

            // The early return above leaves wasOffloaded and relativeWorkspacePath at their
            // defaults.
            OffloadedInput(
                text = visibleContent,
                attachments = existingAttachments + attachment,
                wasOffloaded = true,
                relativeWorkspacePath = relativePath,
            )
        }
    }

    private fun allocateUniqueFileName(
        dir: File,
        baseName: String,
    ): String {
        var name = "$baseName.md"
        var index = 1
        // Probes stem.md, then stem_1.md, stem_2.md and so on until a name is free.
        while (File(dir, name).exists()) {
            name = "${baseName}_$index.md"
            index += 1
        }
        return name
    }

    private companion object {
        private val TS_FORMATTER: DateTimeFormatter =
            DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss_SSS").withZone(ZoneOffset.UTC)
        private const val PREVIEW_CHAR_LIMIT = 180
    }
}
