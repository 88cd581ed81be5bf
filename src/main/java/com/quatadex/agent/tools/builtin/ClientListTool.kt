/*
 * Answers a read-only tool call by listing client records with their status and hard facts as text
 * lines. execute reads the optional status and keyword arguments, then branches on the context. A
 * global thread filters all clients, caps the list at MAX_LIST_CLIENTS and formats one line per
 * client, fetching each client's facts. Any other thread returns only the client bound to the
 * context, or an error result when none is bound or found.
 */
package com.quatadex.agent.tools.builtin

import com.quatadex.agent.data.db.dao.ClientDao
import com.quatadex.agent.data.db.dao.ClientFactDao
import com.quatadex.agent.data.db.entity.ClientEntity
import com.quatadex.agent.data.db.entity.ClientFactEntity
import com.quatadex.agent.tools.Tool
import com.quatadex.agent.tools.ToolContext
import com.quatadex.agent.tools.ToolResult
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * 只读工具：列出客户档案、状态与硬事实。
 * - 全局对话：可总览全部客户。
 * - 单客对话：仅返回本客户。
 */
class ClientListTool(
    private val clientDao: ClientDao,
    private val clientFactDao: ClientFactDao,
) : Tool {

    override val name: String = "client_list"

    override val description: String =
        "只读查询客户列表、当前跟进状态及硬事实摘要（全局窗口可总览所有客户；客户窗口仅返回当前客户自身信息）。"

    /**
     * Both properties are optional, so "required" is an empty array and empty args list every
     * client.
     */
    override val parameters: JsonObject = buildJsonObject {
        put("type", "object")
        putJsonObject("properties") {
            putJsonObject("status_filter") {
                put("type", "string")
                put("description", "可选状态筛选：all / following / in_progress / completed / lost")
            }
            putJsonObject("query") {
                put("type", "string")
                put("description", "可选关键字筛选（客户姓名、小区或电话）")
            }
        }
        put("required", JsonArray(emptyList()))
    }

    override suspend fun execute(args: JsonObject, ctx: ToolContext): ToolResult {
        val statusFilterRaw = (args["status_filter"] as? JsonPrimitive)?.contentOrNull
        // An unrecognized status such as "pending" falls back to "all" instead of failing, so a
        // bad filter widens the list.
        val statusFilter = normalizeStatusOrAll(statusFilterRaw)
        val queryFilter = (args["query"] as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()

        if (ctx.isGlobalThread) {
            // The sequence filters lazily before take, so the cap of 50 counts only matching
            // clients.
            val clients = clientDao.listAll()
                .asSequence()
                .filter { statusFilter == "all" || it.status == statusFilter }
                .filter {
                    // A query that is blank after trimming matches every client; otherwise a
                    // case-insensitive substring of name, community or phone is enough.
                    queryFilter.isEmpty() ||
                        it.name.contains(queryFilter, ignoreCase = true) ||
                        it.community.contains(queryFilter, ignoreCase = true) ||
                        it.phone.contains(queryFilter, ignoreCase = true)
                }
                .take(MAX_LIST_CLIENTS)
                .toList()

            if (clients.isEmpty()) {
                return ToolResult("当前暂无符合条件的客户档案（客户需由用户在左侧抽屉手动创建）。")
            }

            val lines = buildString {
                appendLine("客户总览（只读，共 ${clients.size} 位）：")
                // Facts are loaded with one DAO call per listed client, so up to 50 calls.
                clients.forEach { c ->
                    val facts = clientFactDao.listByClient(c.id)
                    appendLine(formatClientSummaryLine(c, facts))
                }
            }.trim()
            return ToolResult(lines)
        }

        // Outside the global thread the scope comes only from the context, never from args, and
        // the status and query filters are not applied.
        val boundClientId = ctx.clientId
            ?: return ToolResult("安全策略拒绝：当前对话缺少客户作用域。", isError = true)
        val client = clientDao.getById(boundClientId)
            ?: return ToolResult("未找到当前客户档案。", isError = true)
        val facts = clientFactDao.listByClient(client.id)
        val lines = buildString {
            appendLine("当前客户（仅本客户作用域）：")
            appendLine(formatClientSummaryLine(client, facts))
        }.trim()
        return ToolResult(lines)
    }

    private fun formatClientSummaryLine(client: ClientEntity, facts: List<ClientFactEntity>): String {
        val statusCn = formatClientStatusCn(client.status)
        val community = client.community.ifBlank { "未填小区" }
        val factsText = if (facts.isEmpty()) {
            "暂无硬事实"
        } else {
            // Each fact renders as key=value, with the unit added after a space only when it is
            // non-blank, e.g. area=90 sqm or rooms=3.
            facts.joinToString("，") { "${it.factKey}=${it.valueText}${it.unit?.takeIf(String::isNotBlank)?.let { u -> " $u" } ?: ""}" }
        }
        return "- [${statusCn}] ${client.name}（$community）| 硬事实：$factsText"
    }

    private fun normalizeStatusOrAll(raw: String?): String {
        val lower = raw?.trim()?.lowercase().orEmpty()
        // The Chinese word for all counts as "all", and so does null or blank input.
        if (lower.isEmpty() || lower == "all" || lower == "全部") return "all"
        return normalizeClientStatus(lower) ?: "all"
    }

    companion object {
        const val MAX_LIST_CLIENTS = 50
    }
}
