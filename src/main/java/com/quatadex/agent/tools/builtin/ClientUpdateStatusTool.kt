/*
 * Lets the agent set the current client's follow-up status from a client-specific chat thread.
 * execute refuses global threads and missing client ids before reading arguments, then maps the
 * raw status through normalizeClientStatus. It writes the status with a clock timestamp via
 * ClientDao.updateStatus and uses the returned count to choose between a success and an error
 * result.
 */
package com.quatadex.agent.tools.builtin

import com.quatadex.agent.core.common.Clock
import com.quatadex.agent.core.common.SystemWallClock
import com.quatadex.agent.data.db.dao.ClientDao
import com.quatadex.agent.tools.Tool
import com.quatadex.agent.tools.ToolContext
import com.quatadex.agent.tools.ToolResult
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.putJsonObject
import kotlinx.serialization.json.put

/**
 * `client_update_status` — 客户专属聊天窗口内更新当前客户档案跟进状态
 *
 * 仅在客户跟进上下文可调用；全局助手线程禁用。
 */
class ClientUpdateStatusTool(
    private val clientDao: ClientDao,
    private val clock: Clock = SystemWallClock,
) : Tool {

    override val name: String = "client_update_status"

    override val description: String = "更新当前客户的跟进状态（following 跟进中 / in_progress 施工中 / completed 已结案 / lost 已流失）。仅可在客户专属窗口调用。"

    /**
     * The schema only requires a string "status" and declares no enum, so every value check
     * happens in execute.
     */
    override val parameters: JsonObject = buildJsonObject {
        put("type", "object")
        putJsonObject("properties") {
            putJsonObject("status") {
                put("type", "string")
                put("description", "目标状态：following / in_progress / completed / lost")
            }
        }
        put("required", JsonArray(listOf(JsonPrimitive("status"))))
    }

    override suspend fun execute(args: JsonObject, ctx: ToolContext): ToolResult {
        // This check runs before argument parsing, so a global-thread call is refused even when
        // its status is valid.
        if (ctx.isGlobalThread || ctx.clientId == null) {
            return ToolResult(
                "安全策略拒绝：全局助手窗口禁止直接修改客户状态，请引导用户进入对应客户专属窗口后再修改。",
                isError = true,
            )
        }

        // A missing, non-primitive or JSON-null status becomes an empty string. Any input for
        // which normalizeClientStatus returns null produces the error, which quotes the raw text,
        // e.g. "'done'".
        val rawStatus = (args["status"] as? JsonPrimitive)?.contentOrNull.orEmpty()
        val normalized = normalizeClientStatus(rawStatus)
            ?: return ToolResult(
                contentForModel = "无效客户状态 '$rawStatus'，仅支持 following（跟进中）、in_progress（施工中）、completed（已结案）、lost（已流失）。",
                isError = true,
            )

        // updatedAt comes from the injected clock, which defaults to SystemWallClock, and is read
        // at write time.
        val updated = clientDao.updateStatus(
            clientId = ctx.clientId,
            status = normalized,
            updatedAt = clock.nowMillis(),
        )
        // The count is treated as affected rows: 0 means no client row matched clientId and is
        // reported as an error. On success the reply shows the label from formatClientStatusCn.
        return if (updated > 0) {
            ToolResult(contentForModel = "已将当前客户状态更新为「${formatClientStatusCn(normalized)}」。", isError = false)
        } else {
            ToolResult(contentForModel = "未找到当前客户档案，状态更新失败。", isError = true)
        }
    }
}
