/*
 * Generates a sketch image from a required prompt and writes it under a name built from the
 * client's name or a title plus a timestamp. The file goes to the exports directory and, in
 * non-global client threads, also to a per-client archive folder. execute runs the whole path: it
 * reads arguments, parses the size, calls the image client, writes the files and encodes a
 * SketchResultDisplay.
 */
package com.quatadex.agent.tools.builtin

import com.quatadex.agent.core.common.Clock
import com.quatadex.agent.core.common.SystemWallClock
import com.quatadex.agent.core.storage.AtomicFileWriter
import com.quatadex.agent.core.storage.DataPaths
import com.quatadex.agent.llm.LlmClient
import com.quatadex.agent.tools.Tool
import com.quatadex.agent.tools.ToolContext
import com.quatadex.agent.tools.ToolResult
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Image-generation tool: turns a textual description of an interior concept
 * into a PNG via [LlmClient.generateImage] and stores it in the exports dir
 * and, for client threads, as a per-client copy under the workspace.
 *
 * Result is a [SketchResultDisplay] encoded by SketchToolCodec.
 */
class GenerateSketchTool(
    private val llmClient: LlmClient,
    private val dataPaths: DataPaths,
    private val atomicWriter: AtomicFileWriter = AtomicFileWriter(),
    private val clock: Clock = SystemWallClock,
    /** Resolves a clientId to its clientName — used as the file-name prefix. */
    private val clientNameLookup: suspend (Long) -> String? = { null },
    private val json: Json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
    },
) : Tool {

    override val name: String = TOOL_NAME

    override val description: String =
        "根据装修画面或布局描述生成直观意向示意图（PNG），自动保存到导出目录并在客户会话下同步归档到客户参考图目录。" +
        "仅在用户明确要求画示意图、布局图或吊顶效果图时调用；生成结果仅供参考，不代表精确施工尺寸。"

    override val parameters: JsonObject = buildJsonObject {
        put("type", "object")
        putJsonObject("properties") {
            putJsonObject("prompt") {
                put("type", "string")
                put("description", "画面描述：空间、风格、布局、材质与颜色等（中文）")
            }
            putJsonObject("title") {
                put("type", "string")
                put("description", "示意图简洁中文标题，例如“客餐厅双眼皮吊顶示意图”（可选）")
            }
            putJsonObject("size") {
                put("type", "string")
                put("description", "图片尺寸，例如 1024x1024（可选，默认 1024x1024）")
            }
        }
        putJsonArray("required") {
            add(JsonPrimitive("prompt"))
        }
    }

    override suspend fun execute(args: JsonObject, ctx: ToolContext): ToolResult {
        // A missing, null, object, array or blank prompt becomes empty and returns an error before
        // any image call.
        val prompt = args["prompt"]?.asStringOrNull()?.trim().orEmpty()
        if (prompt.isEmpty()) {
            return ToolResult(
                "缺少必填参数 prompt（画面描述）",
                isError = true,
            )
        }
        val rawTitle = args["title"]?.asStringOrNull()?.trim().orEmpty()
        // Without a title, the prompt's trimmed first line cut to 20 characters is used; a blank
        // first line falls back to the fixed default.
        val title = rawTitle.ifEmpty {
            prompt.lineSequence().firstOrNull().orEmpty().trim().take(20).ifEmpty { "装修示意图" }
        }
        val sizeRaw = args["size"]?.asStringOrNull()?.trim().orEmpty().ifEmpty { "1024x1024" }

        // These numbers only feed the display, while the image call below receives the raw size
        // text unchanged.
        val (w, h) = parseDimensions(sizeRaw)

        val bytes = llmClient.generateImage(prompt = prompt, size = sizeRaw)
        // An empty byte array ends with an error, and nothing is written to disk.
        if (bytes.isEmpty()) {
            return ToolResult("示意图生成失败：未返回图片数据", isError = true)
        }

        dataPaths.ensureDirectories()
        val now = clock.nowMillis()
        // The timestamp has second resolution, so two sketches with the same name segment in one
        // second get the same file name.
        val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date(now))
        // Prefer the client's name as the file-name segment, falling back to the title.
        val clientId = ctx.clientId?.takeIf { it > 0L }
        // Zero or negative ids count as no client, and a lookup that throws is treated as an
        // unknown name. Either way the title is used instead.
        val clientName = clientId?.let { id -> runCatching { clientNameLookup(id) }.getOrNull() }
        val nameSeg = clientName?.takeIf { it.isNotBlank() }
            ?: title
        // For example, "Room A.v2" becomes "Room_A_v2"; if sanitizing leaves nothing, a fixed
        // fallback is used.
        val safe = sanitizeFileSegment(nameSeg).ifBlank { "示意图" }
        val fileName = safe + "_" + ts + ".png"

        val exportDir = dataPaths.exportsDir
        val globalFile = File(exportDir, fileName)
        atomicWriter.writeBytes(globalFile, bytes)

        // Per-client copy under the workspace, only outside the global thread.
        val workspaceFile: File?
        val archiveClientId = ctx.clientId
        // The archive needs a non-global thread, unlike the client-name file prefix, which only
        // needs a positive id. Its path is
        // workspace/CLIENT_ARCHIVE_DIR/<id>/SKETCH_SUBDIR/<fileName>.
        if (!ctx.isGlobalThread && archiveClientId != null && archiveClientId > 0L) {
            val clientDir = File(File(dataPaths.workspaceDir, CLIENT_ARCHIVE_DIR), archiveClientId.toString())
            val archiveFile = File(clientDir, "$SKETCH_SUBDIR/" + fileName)
            atomicWriter.writeBytes(archiveFile, bytes)
            workspaceFile = archiveFile
        } else {
            workspaceFile = null
        }

        val display = SketchResultDisplay(
            title = title,
            prompt = prompt,
            filePath = globalFile.absolutePath,
            fileName = fileName,
            archivePath = workspaceFile?.absolutePath,
            width = w,
            height = h,
            createdAt = now,
        )
        val encoded = SketchToolCodec.encode(display, json)
        // The result carries both the encoded text and the display object.
        return ToolResult(encoded, display = display)
    }

    private fun parseDimensions(raw: String): Pair<Int, Int> {
        // Lowercasing lets "1024X768" give 1024 and 768. Any other part count, a non-integer part,
        // or a value outside 64..4096 (such as "32x32") gives the default square size.
        val dimensionParts = raw.lowercase(Locale.US).split('x', '×', '*')
        if (dimensionParts.size == 2) {
            val w = dimensionParts[0].trim().toIntOrNull()
            val h = dimensionParts[1].trim().toIntOrNull()
            if (w != null && h != null && w in 64..4096 && h in 64..4096) return w to h
        }
        return SketchResultDisplay.DEFAULT_SIZE_PX to SketchResultDisplay.DEFAULT_SIZE_PX
    }

    // Runs of path, wildcard and quote characters, whitespace and dots collapse to one underscore,
    // and edge underscores are trimmed before the 24-character cap.
    private fun sanitizeFileSegment(raw: String): String =
        raw.trim()
            .replace(Regex("[/\\\\:*?\"<>|\\s.]+"), "_")
            .trim('_')
            .take(24)

    // Returns null for JSON null and for objects or arrays, whose jsonPrimitive access throws. A
    // numeric size 1024 reads as "1024" and then falls back in parseDimensions.
    private fun JsonElement.asStringOrNull(): String? = try {
        jsonPrimitive.contentOrNull
    } catch (_: Throwable) {
        null
    }

    companion object {
        const val TOOL_NAME = "generate_sketch"

        private const val CLIENT_ARCHIVE_DIR = "01_客户档案"
        private const val SKETCH_SUBDIR = "参考图"
    }
}
