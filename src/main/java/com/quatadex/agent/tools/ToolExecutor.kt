package com.quatadex.agent.tools

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Locates a tool by name, parses arguments, dispatches with a per-tool timeout,
 * and returns a truncated payload suitable for the model's next request.
 *
 * Errors (unknown tool, malformed JSON, timeout, thrown exception) are
 * converted to a [ToolExecutionOutcome] with `isError = true`.
 */
class ToolExecutor(
    private val registry: ToolRegistry,
    private val perToolTimeoutMs: Long = DEFAULT_TOOL_TIMEOUT_MS,
    private val maxModelTokens: Int = ToolResultTruncator.DEFAULT_MAX_MODEL_TOKENS,
    private val json: Json = defaultJson,
) {

    suspend fun execute(
        toolName: String,
        rawArguments: String,
        ctx: ToolContext,
    ): ToolExecutionOutcome {
        val tool = registry.find(toolName)
            ?: return errorOutcome("未找到名为 '$toolName' 的工具")

        val args = parseArguments(rawArguments).getOrElse { error ->
            return errorOutcome(
                "工具 '$toolName' 参数不是合法 JSON：${error.message ?: "格式错误"}",
            )
        }
        // Schema errors return before the tool runs, so execute only receives arguments that
        // passed validation.
        ToolSchemaValidator.validateArguments(tool, args)?.let { return errorOutcome(it) }

        val result = try {
            withTimeout(perToolTimeoutMs) {
                tool.execute(args, ctx)
            }
        } catch (e: TimeoutCancellationException) {
            // Rethrow if the caller itself was cancelled rather than the tool timing out.
            coroutineContext.ensureActive()
            return errorOutcome("工具 '${tool.name}' 执行超时（>${perToolTimeoutMs}ms）")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            return errorOutcome(
                "工具 '${tool.name}' 执行失败：${e.message ?: e::class.simpleName}",
            )
        }

        // Only the model-facing copy is cut to maxModelTokens; fullContent keeps the complete
        // text.
        val truncatedModel = ToolResultTruncator.truncateForModel(
            result.contentForModel,
            maxModelTokens,
        )
        return ToolExecutionOutcome(
            fullContent = result.contentForModel,
            modelContent = truncatedModel,
            display = result.display,
            isError = result.isError,
        )
    }

    private fun parseArguments(rawArguments: String): Result<JsonObject> {
        val trimmed = rawArguments.trim()
        if (trimmed.isEmpty()) {
            // Treat empty arguments as an empty object — some tools take no params.
            return Result.success(JsonObject(emptyMap()))
        }
        return runCatching {
            val element = json.parseToJsonElement(trimmed)
            // A valid JSON array or primitive is rejected as well, and the failure reaches execute
            // as an error outcome.
            element as? JsonObject
                ?: error("参数根节点必须是 JSON 对象")
        }
    }

    private fun errorOutcome(message: String): ToolExecutionOutcome {
        // Error messages are capped the same way because they also go back to the model.
        val truncated = ToolResultTruncator.truncateForModel(message, maxModelTokens)
        return ToolExecutionOutcome(
            fullContent = message,
            modelContent = truncated,
            display = null,
            isError = true,
        )
    }

    companion object {
        const val DEFAULT_TOOL_TIMEOUT_MS: Long = 30_000L

        /**
         * Unknown keys are ignored, and lenient mode also accepts unquoted keys and strings from
         * the model.
         */
        private val defaultJson = Json {
            ignoreUnknownKeys = true
            isLenient = true
        }
    }
}
