/*
 * Answers a memory lookup by checking the thread scope in the ToolContext, then building one JSON
 * object for the model. Client facts and client memories are read only when the thread is not
 * global and has a clientId; global memories are read in global threads, when clientId is null, or
 * when include_global is not false. Every list is filtered by the same case-insensitive substring
 * test on the trimmed query. One clock reading is passed to both memory lookups, so expiry is
 * judged at a single instant.
 */
package com.quatadex.agent.tools.builtin

import com.quatadex.agent.core.common.Clock
import com.quatadex.agent.core.common.SystemWallClock
import com.quatadex.agent.memory.FactRepository
import com.quatadex.agent.memory.MemoryRepository
import com.quatadex.agent.tools.Tool
import com.quatadex.agent.tools.ToolContext
import com.quatadex.agent.tools.ToolResult
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull

/**
 * `memory_query`：查询当前对话作用域内的记忆与客户硬事实。
 *
 * 可见范围：
 * - 全局对话窗：仅可查**全局记忆**，不返回客户事实；
 * - 客户对话窗：可查本客户的硬事实与记忆，以及（按 include_global）全局经验/偏好。
 *
 * 入参（JSON 对象）：
 * - `query`：String，可选关键词（在 factKey/valueText/content 里简单子串过滤，大小写不敏感）；
 * - `include_global`：Boolean，可选，默认 true（客户窗时是否同时查全局经验/偏好）；
 * - `include_expired`：Boolean，可选，默认 false（是否包含已过期待办）。
 *
 * 返回 JSON 字符串：`{ "scope":..., "client_facts":[...], "client_memories":[...], "global_memories":[...] }`。
 */
class MemoryQueryTool(
    private val memoryRepository: MemoryRepository,
    private val factRepository: FactRepository,
    private val clock: Clock = SystemWallClock,
) : Tool {

    override val name: String = "memory_query"
    override val description: String =
        "查询当前对话作用域内的客户硬事实与记忆条目（全局窗仅可查全局记忆，客户窗仅可查本客户与全局记忆）。"

    /**
     * The schema lists no required fields, so any argument may be absent, and execute falls back
     * to a default for each.
     */
    override val parameters: JsonObject = buildJsonObject {
        put("type", JsonPrimitive("object"))
        put("properties", buildJsonObject {
            put("query", buildJsonObject {
                put("type", JsonPrimitive("string"))
                put("description", JsonPrimitive("可选关键词过滤"))
            })
            put("include_global", buildJsonObject {
                put("type", JsonPrimitive("boolean"))
                put("description", JsonPrimitive("是否同时返回全局经验/偏好，默认 true"))
            })
            put("include_expired", buildJsonObject {
                put("type", JsonPrimitive("boolean"))
                put("description", JsonPrimitive("是否包含已过期的待办，默认 false"))
            })
        })
    }

    override suspend fun execute(args: JsonObject, ctx: ToolContext): ToolResult {
        // A missing or non-primitive query becomes an empty string, and so does a whitespace-only
        // one after trim. An empty query turns every filter below into a pass-through.
        val query = (args["query"] as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()
        // Content that is neither true nor false reads as null and falls back to the default, so a
        // value like "yes" means true here.
        val includeGlobal = (args["include_global"] as? JsonPrimitive)?.booleanOrNull ?: true
        val includeExpired = (args["include_expired"] as? JsonPrimitive)?.booleanOrNull ?: false
        // Taken once so that client and global memories are judged as expired or not against the
        // same timestamp.
        val nowMs = clock.nowMillis()

        val result = buildJsonObject {
            // The scope is "client" only when both conditions hold. A non-global thread whose
            // clientId is null still reports "global".
            put("scope", JsonPrimitive(if (ctx.isGlobalThread || ctx.clientId == null) "global" else "client"))

            // This is the negation of the scope test above, so the client keys appear only when
            // scope is "client".
            if (!ctx.isGlobalThread && ctx.clientId != null) {
                // 客户事实（仅本客户）
                val facts = factRepository.listFacts(ctx.clientId).filter { f ->
                    query.isEmpty() ||
                        f.factKey.contains(query, ignoreCase = true) ||
                        f.valueText.contains(query, ignoreCase = true)
                }
                // Facts match on either factKey or valueText. Optional valueDecimal and unit are
                // left out of the entry when null rather than written as JSON null.
                put("client_facts", buildJsonArray {
                    facts.forEach { f ->
                        add(buildJsonObject {
                            put("fact_key", JsonPrimitive(f.factKey))
                            put("value_text", JsonPrimitive(f.valueText))
                            f.valueDecimal?.let { put("value_decimal", JsonPrimitive(it)) }
                            f.unit?.let { put("unit", JsonPrimitive(it)) }
                            put("confidence", JsonPrimitive(f.confidence))
                            put("version", JsonPrimitive(f.version))
                        })
                    }
                })

                // 本客户记忆
                val clientMem = memoryRepository.listActive(
                    scope = "client",
                    clientId = ctx.clientId,
                    includeExpired = includeExpired,
                    nowMillis = nowMs,
                ).filter { m ->
                    query.isEmpty() || m.content.contains(query, ignoreCase = true)
                }
                // The memory lookup receives includeExpired and nowMs. The filter checks only
                // content, so a query that matches only kind never matches.
                put("client_memories", buildJsonArray {
                    clientMem.forEach { m ->
                        add(buildJsonObject {
                            put("id", JsonPrimitive(m.id))
                            put("version", JsonPrimitive(m.version))
                            put("kind", JsonPrimitive(m.kind))
                            put("content", JsonPrimitive(m.content))
                            put("confidence", JsonPrimitive(m.confidence))
                            put("pinned", JsonPrimitive(m.pinned))
                            // valid_until is written only for client memories, and only when
                            // present.
                            m.validUntil?.let { put("valid_until", JsonPrimitive(it)) }
                        })
                    }
                })
            }

            // 全局记忆（全局窗始终返回，客户窗按 include_global 返回）
            if (ctx.isGlobalThread || ctx.clientId == null || includeGlobal) {
                // The condition is an OR, so include_global=false is ignored in a global thread or
                // when clientId is null. The lookup passes clientId as null for the global scope.
                val globalMem = memoryRepository.listActive(
                    scope = "global",
                    clientId = null,
                    includeExpired = includeExpired,
                    nowMillis = nowMs,
                ).filter { m ->
                    query.isEmpty() || m.content.contains(query, ignoreCase = true)
                }
                put("global_memories", buildJsonArray {
                    globalMem.forEach { m ->
                        add(buildJsonObject {
                            put("id", JsonPrimitive(m.id))
                            put("version", JsonPrimitive(m.version))
                            put("kind", JsonPrimitive(m.kind))
                            put("content", JsonPrimitive(m.content))
                            put("confidence", JsonPrimitive(m.confidence))
                            // Global entries carry no valid_until field, unlike client entries.
                            put("pinned", JsonPrimitive(m.pinned))
                        })
                    }
                })
            }
        }

        // The result is compact JSON text. Lists with no matches still appear as empty arrays
        // whenever their branch ran.
        return ToolResult(contentForModel = result.toString())
    }
}
