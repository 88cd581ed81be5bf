/*
 * Exposes a tool that parses an `.xlsx` workbook inside the workspace and returns its contents as
 * TSV text under a header naming the file. `execute` checks the path argument, clamps the optional
 * row limit, and authorizes the path for reading through `PathPolicy`. It then confirms the target
 * is a regular `.xlsx` file before calling the injected reader and converting the workbook with
 * `toTsv`. Exceptions thrown during parsing or conversion become error results.
 */
package com.quatadex.agent.tools.builtin

import com.quatadex.agent.core.common.AppError
import com.quatadex.agent.doc.XlsxReader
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

/**
 * The reader defaults to the `XlsxReader` object itself and can be swapped in through the
 * constructor.
 */
class ParseXlsxTool(
    private val workspace: Workspace,
    private val xlsxReader: XlsxReader = XlsxReader,
) : Tool {
    override val name: String = "parse_xlsx"
    override val description: String =
        "解析工作区内的 Excel (.xlsx) 表格文件并输出 TSV 文本内容（按权限隔离路径校验，全局/客户窗均可用）。"

    override val parameters: JsonObject = buildJsonObject {
        put("type", "object")
        putJsonArray("required") { add(JsonPrimitive("path")) }
        putJsonObject("properties") {
            putJsonObject("path") {
                put("type", "string")
                put("description", "工作区相对路径，例如 04_报价与方案参考/主材单价.xlsx 或 01_客户档案/1/报价记录/报价.xlsx")
            }
            putJsonObject("max_rows") {
                put("type", "integer")
                // `MAX_ROWS_CAP` is interpolated here, so the advertised limit matches the clamp
                // applied in `execute`.
                put("description", "每张工作表最大返回行数，默认 300，上限 $MAX_ROWS_CAP")
            }
        }
    }

    override suspend fun execute(args: JsonObject, ctx: ToolContext): ToolResult {
        workspace.ensureInitialized()
        val path = (args["path"] as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()
        if (path.isEmpty()) {
            return ToolResult("参数错误：path 不能为空", isError = true)
        }

        // A missing or non-integer `max_rows` falls back to the reader's default.
        val maxRows = (args["max_rows"] as? JsonPrimitive)?.intOrNull
            ?: XlsxReader.DEFAULT_MAX_ROWS_PER_SHEET
        // The limit is a fixed constant rather than a setting. A request for 5000 becomes 1000,
        // and 0 or -10 becomes 1; the default also passes through this clamp.
        val safeMaxRows = maxRows.coerceIn(1, MAX_ROWS_CAP)

        val scope = PathPolicy.AccessScope.fromToolContext(ctx)
        // Both `Denied` and `NeedsConfirmation` stop here and are returned as errors with the
        // policy's reason.
        return when (val resolved = PathPolicy.authorize(workspace.rootDir, path, PathPolicy.Operation.READ, scope)) {
            is PathPolicy.Result.Allowed -> {
                val file = resolved.resolvedFile
                // Directories are rejected, since they exist but fail `isFile`.
                if (!file.exists() || !file.isFile) {
                    return ToolResult("文件不存在：${resolved.normalizedRelativePath}", isError = true)
                }
                // Only the name is checked, so files such as `.xls` or `.xlsm` are refused even
                // when readable.
                if (!file.name.endsWith(".xlsx", ignoreCase = true)) {
                    return ToolResult("仅支持解析 .xlsx 文件：${resolved.normalizedRelativePath}", isError = true)
                }
                // An `AppError` message is passed through unchanged; any other exception is
                // prefixed with a generic failure text.
                runCatching {
                    val workbook = xlsxReader.parseFile(file, safeMaxRows)
                    val tsv = workbook.toTsv()
                    // A workbook with no readable rows yields an explanatory message that is still
                    // returned as a success, not as an error.
                    if (tsv.isBlank()) "表格 '${resolved.normalizedRelativePath}' 不包含可读取的数据行。" else {
                        "# 文件：${resolved.normalizedRelativePath}\n\n$tsv"
                    }
                }.fold(
                    onSuccess = { ToolResult(it) },
                    onFailure = { throwable ->
                        when (throwable) {
                            is AppError -> ToolResult(throwable.message, isError = true)
                            else -> ToolResult(
                                "Excel 解析失败：${throwable.message ?: "未知错误"}",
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

    companion object {
        /**
         * This is the upper bound for `max_rows`, shared by the schema text and the clamp.
         */
        private const val MAX_ROWS_CAP = 1000
    }
}
