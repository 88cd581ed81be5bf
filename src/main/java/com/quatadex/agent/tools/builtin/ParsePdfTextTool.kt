/*
 * Exposes a tool that reads the text of a PDF inside the workspace and returns it as one formatted
 * message. `execute` first checks the path argument, then derives a page limit from settings and
 * the optional `max_pages`. It authorizes the path for reading through `PathPolicy`, confirms the
 * target is a regular `.pdf` file, and hands it to `PdfTextExtractor`. The result is rendered as a
 * header, an optional low-text page hint, and the merged text. Exceptions thrown during extraction
 * or formatting come back as error results.
 */
package com.quatadex.agent.tools.builtin

import com.quatadex.agent.core.common.AppError
import com.quatadex.agent.core.settings.AppSettings
import com.quatadex.agent.core.settings.SettingsRepository
import com.quatadex.agent.doc.PdfTextExtractor
import com.quatadex.agent.kb.PathPolicy
import com.quatadex.agent.kb.Workspace
import com.quatadex.agent.tools.Tool
import com.quatadex.agent.tools.ToolContext
import com.quatadex.agent.tools.ToolResult
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class ParsePdfTextTool(
    private val workspace: Workspace,
    private val pdfTextExtractor: PdfTextExtractor,
    private val settingsRepository: SettingsRepository? = null,
) : Tool {
    override val name: String = "parse_pdf_text"
    override val description: String =
        "提取工作区内 PDF 文档的纯文本内容（默认最多读取 50 页；扫描件页面会标注需视觉识别）。"

    override val parameters: JsonObject = buildJsonObject {
        put("type", "object")
        putJsonArray("required") { add(JsonPrimitive("path")) }
        putJsonObject("properties") {
            putJsonObject("path") {
                put("type", "string")
                put("description", "工作区相对路径，例如 03_装修知识与工艺/工艺规范.pdf")
            }
            putJsonObject("max_pages") {
                put("type", "integer")
                put("description", "最多提取页数，默认使用配置上限（50 页）")
            }
        }
    }

    override suspend fun execute(args: JsonObject, ctx: ToolContext): ToolResult {
        workspace.ensureInitialized()
        // A missing, null, non-string-primitive or whitespace-only `path` all end up empty and are
        // rejected.
        val path = (args["path"] as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()
        if (path.isEmpty()) {
            return ToolResult("参数错误：path 不能为空", isError = true)
        }

        // Falls back to 50 pages when settings are missing or cannot be loaded.
        val configuredCap = runCatching {
            // Settings are read on every call, so a changed page limit applies to the next
            // extraction.
            settingsRepository?.getCurrentSettings()?.pdfMaxTextPages
        }.getOrNull() ?: AppSettings.DEFAULT_PDF_MAX_TEXT_PAGES
        // A missing `max_pages`, or one that is not an integer, means the configured cap is used.
        val requestedPages = (args["max_pages"] as? JsonPrimitive)?.intOrNull ?: configuredCap
        // If the cap is 50, a request for 200 becomes 50 and a request for 0 or -3 becomes 1. The
        // `coerceAtLeast(1)` keeps the upper bound at least 1, so a cap of 0 cannot make
        // `coerceIn` throw.
        val maxPages = requestedPages.coerceIn(1, configuredCap.coerceAtLeast(1))

        val scope = PathPolicy.AccessScope.fromToolContext(ctx)
        // `NeedsConfirmation` is not acted on here; like `Denied`, it is returned as an error
        // carrying the policy's reason.
        return when (val resolved = PathPolicy.authorize(workspace.rootDir, path, PathPolicy.Operation.READ, scope)) {
            is PathPolicy.Result.Allowed -> {
                val file = resolved.resolvedFile
                // This also rejects directories, which exist but are not files.
                if (!file.exists() || !file.isFile) {
                    return ToolResult("文件不存在：${resolved.normalizedRelativePath}", isError = true)
                }
                // Only the file name is checked, case-insensitively, so `A.PDF` passes and the
                // content is not inspected.
                if (!file.name.endsWith(".pdf", ignoreCase = true)) {
                    return ToolResult("仅支持解析 .pdf 文件：${resolved.normalizedRelativePath}", isError = true)
                }
                // An `AppError` keeps its own message; any other exception gets a generic failure
                // prefix, with a fallback text when its message is null.
                runCatching {
                    val extraction = pdfTextExtractor.extract(file, maxPages)
                    buildString {
                        // Total pages and processed pages are both shown, so a caller can tell
                        // when the cap truncated the document.
                        append("# PDF：${resolved.normalizedRelativePath}（共 ${extraction.totalPages} 页，已读取 ${extraction.processedTextPages} 页）")
                        append('\n')
                        if (extraction.visionFallbackPageNumbers.isNotEmpty()) {
                            // Page numbers come from the extractor and are joined with commas, for
                            // example "3, 7".
                            append("提示：第 ${extraction.visionFallbackPageNumbers.joinToString(", ")} 页文本较少（疑为扫描件或图纸）。")
                            append('\n')
                        }
                        append('\n')
                        // A blank merged text gets a guidance sentence instead of an empty body,
                        // and this still counts as a success result.
                        if (extraction.mergedText.isNotBlank()) {
                            append(extraction.mergedText)
                        } else {
                            append("未能提取到足够的可选文字，建议通过收件箱视觉识别或补充文字说明。")
                        }
                    }.trim()
                }.fold(
                    onSuccess = { ToolResult(it) },
                    onFailure = { throwable ->
                        when (throwable) {
                            is AppError -> ToolResult(throwable.message, isError = true)
                            else -> ToolResult(
                                "PDF 文本提取失败：${throwable.message ?: "未知错误"}",
                                isError = true,
                            )
                        }
                    },
                )
            }
            is PathPolicy.Result.Denied -> ToolResult(resolved.reason, isError = true)
            is PathPolicy.Result.NeedsConfirmation -> ToolResult(resolved.reason, isError = true)
        }
    }
}
