/*
 * Writes a hard fact for the current client by turning tool arguments into an
 * UpsertClientFactCommand and submitting it to MemoryWriter. execute first refuses global threads
 * and missing or non-positive client ids. It then reads and trims the JSON arguments, filling
 * defaults for confidence and reason. It tags the command with actor "main_agent" and a source ref
 * built from the turn message id. Each known commit outcome is mapped to a ToolResult, and a
 * pending conflict card counts as success because it waits for user confirmation rather than
 * failing.
 */
package com.quatadex.agent.tools.builtin

import com.quatadex.agent.memory.CommitResult
import com.quatadex.agent.memory.MemoryCommand
import com.quatadex.agent.memory.MemoryCommitResult
import com.quatadex.agent.memory.MemoryWriter
import com.quatadex.agent.memory.UpsertClientFactCommand
import com.quatadex.agent.tools.Tool
import com.quatadex.agent.tools.ToolContext
import com.quatadex.agent.tools.ToolResult
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * `fact_set` — 主 Agent 写入客户硬事实
 *
 * 路由：MemoryWriter.submit(UpsertClientFactCommand(...))；
 * 与原值冲突时生成冲突卡片等待用户确认。
 *
 * 安全：仅客户专属窗口可调用，全局线程直接拒绝。
 */
class FactSetTool(
    private val memoryWriter: MemoryWriter,
) : Tool {

    override val name: String = "fact_set"

    override val description: String =
        "写入或更新当前客户的硬事实（小区、户型、面积、预算、已报总价、工期、定金等；全局窗不可用）。"

    /**
     * fact_key and value_text are required. value_decimal is typed as a string, not a number, so
     * the model sends a text such as "18.5". confidence is limited by the schema to three enum
     * values.
     */
    override val parameters: JsonObject = buildJsonObject {
        put("type", "object")
        putJsonArray("required") {
            add(JsonPrimitive("fact_key"))
            add(JsonPrimitive("value_text"))
        }
        putJsonObject("properties") {
            putJsonObject("fact_key") {
                put("type", "string")
                put(
                    "description",
                    "例如 community/layout/area/budget/quoted_total/start_date/deadline/duration_days/deposit_paid",
                )
            }
            putJsonObject("value_text") {
                put("type", "string")
                put("description", "事实文本展示值，如 '18.5万' 或 '万科城'")
            }
            putJsonObject("value_decimal") {
                put("type", "string")
                put("description", "可选纯数字字符串，如 '18.5'")
            }
            putJsonObject("unit") {
                put("type", "string")
                put("description", "可选单位，如 '万元' / '㎡' / '天'")
            }
            putJsonObject("confidence") {
                put("type", "string")
                putJsonArray("enum") {
                    add(JsonPrimitive("user_explicit"))
                    add(JsonPrimitive("user_confirmed"))
                    add(JsonPrimitive("agent_inferred"))
                }
            }
            putJsonObject("expected_version") {
                put("type", "integer")
                put("description", "可选乐观锁版本号")
            }
            putJsonObject("reason") {
                put("type", "string")
                put("description", "变更原因")
            }
        }
    }

    override suspend fun execute(args: JsonObject, ctx: ToolContext): ToolResult {
        val clientId = ctx.clientId
        // Copying ctx.clientId into a local val lets it smart-cast to a non-null Long below. The
        // check also rejects 0 and negative ids.
        if (ctx.isGlobalThread || clientId == null || clientId <= 0L) {
            return ToolResult(
                contentForModel = "安全策略拒绝：全局窗口不能写入客户硬事实，请先切换到对应客户窗口。",
                isError = true,
            )
        }
        // Absent or JSON-null fact_key and value_text become empty strings and go into the command
        // as they are.
        val factKey = (args["fact_key"] as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()
        val valueText = (args["value_text"] as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()
        val valueDecimal = (args["value_decimal"] as? JsonPrimitive)?.contentOrNull?.trim()
        val unit = (args["unit"] as? JsonPrimitive)?.contentOrNull?.trim()
        // The default applies only when confidence is absent. A blank value trims to "" and is
        // kept. A value outside the schema enum is also passed through unchanged.
        val confidence = (args["confidence"] as? JsonPrimitive)?.contentOrNull?.trim() ?: "user_explicit"
        // longOrNull parses the primitive's content, so 3 and "3" both give 3L. A value such as
        // 2.5 gives null, which is the same as omitting it.
        val expectedVersion = (args["expected_version"] as? JsonPrimitive)?.longOrNull
        val reason = (args["reason"] as? JsonPrimitive)?.contentOrNull?.trim() ?: "助手写入客户硬事实"

        // sourceRef links the fact to the turn that produced it, e.g. turnMessageId 42 gives
        // "turn:42".
        val command: MemoryCommand = UpsertClientFactCommand(
            actor = "main_agent",
            clientId = clientId,
            factKey = factKey,
            valueText = valueText,
            valueDecimal = valueDecimal,
            unit = unit,
            confidence = confidence,
            sourceRef = "turn:${ctx.turnMessageId}",
            expectedVersion = expectedVersion,
            reason = reason,
        )
        // The result is typed as CommitResult, so the else branch catches any subtype other than
        // these five. FactConflictCreated is not an error because the write is pending
        // confirmation. NoOp passes its reason through as success, while Conflict and Rejected
        // pass their reasons through as errors.
        return when (val result: CommitResult = memoryWriter.submit(command)) {
            is MemoryCommitResult.Applied -> ToolResult(
                contentForModel = "已更新客户硬事实 $factKey=$valueText (batch_id=${result.batchId})",
                isError = false,
            )
            is MemoryCommitResult.FactConflictCreated -> ToolResult(
                contentForModel = "已生成硬事实冲突卡片（conflict_id=${result.conflictId}），等待用户确认是否覆盖原值。",
                isError = false,
            )
            is MemoryCommitResult.NoOp -> ToolResult(contentForModel = result.reason, isError = false)
            is MemoryCommitResult.Conflict -> ToolResult(contentForModel = result.reason, isError = true)
            is MemoryCommitResult.Rejected -> ToolResult(contentForModel = result.reason, isError = true)
            else -> ToolResult(
                contentForModel = "未知提交结果: ${result::class.simpleName}",
                isError = true,
            )
        }
    }
}
