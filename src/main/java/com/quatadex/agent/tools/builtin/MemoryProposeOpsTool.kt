/*
 * Turns a JSON list of memory operations from the agent into typed memory commands and commits
 * them as one batch through MemoryWriter. execute reads the ops array and fills in defaults for
 * each op's fields. It checks each op against the calling window's scope and builds one create,
 * update, supersede or delete command per op. Only then does it submit the whole list under a
 * single batch id, so any invalid op returns an error before anything reaches the writer. The
 * writer's outcome is mapped back to a text ToolResult.
 */
package com.quatadex.agent.tools.builtin

import com.quatadex.agent.core.common.Clock
import com.quatadex.agent.core.common.SystemWallClock
import com.quatadex.agent.memory.CommitBatchCommand
import com.quatadex.agent.memory.ConversationMemoryOwner
import com.quatadex.agent.memory.CreateMemoryItemCommand
import com.quatadex.agent.memory.DeleteMemoryItemCommand
import com.quatadex.agent.memory.MemoryCommand
import com.quatadex.agent.memory.MemoryCommitResult
import com.quatadex.agent.memory.MemoryWriter
import com.quatadex.agent.memory.SupersedeMemoryItemCommand
import com.quatadex.agent.memory.UpdateMemoryItemCommand
import com.quatadex.agent.memory.newBatchId
import com.quatadex.agent.tools.Tool
import com.quatadex.agent.tools.ToolContext
import com.quatadex.agent.tools.ToolResult

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * memory_propose_ops：提交结构化记忆操作列表。
 */
class MemoryProposeOpsTool(
    private val memoryWriter: MemoryWriter,
    private val clock: Clock = SystemWallClock,
) : Tool {

    override val name = "memory_propose_ops"
    /**
     * Shown to the model; the scope limits it states are enforced in execute, not by the schema.
     */
    override val description =
        "提交记忆新增/修改/替代/删除命令（全局窗仅限 global 记忆，客户窗默认写入当前客户记忆）。"

    /**
     * Only ops is required, and each item requires only action; which other fields an action needs
     * (kind and content for create, item_id and expected_version for the rest) is checked in
     * execute.
     */
    override val parameters = buildJsonObject {
        put("type", "object")
        putJsonArray("required") { add(JsonPrimitive("ops")) }
        putJsonObject("properties") {
            putJsonObject("ops") {
                put("type", "array")
                put("description", "待执行的记忆操作列表")
                putJsonObject("items") {
                    put("type", "object")
                    putJsonArray("required") { add(JsonPrimitive("action")) }
                    putJsonObject("properties") {
                        putJsonObject("action") {
                            put("type", "string")
                            putJsonArray("enum") {
                                add(JsonPrimitive("create")); add(JsonPrimitive("update"))
                                add(JsonPrimitive("supersede")); add(JsonPrimitive("delete"))
                            }
                        }
                        putJsonObject("scope") { put("type", "string"); putJsonArray("enum") { add(JsonPrimitive("client")); add(JsonPrimitive("global")) } }
                        putJsonObject("kind") {
                            put("type", "string")
                            put("description", "记忆分类：global 作用域仅限 owner_style（用户偏好/回答风格）、company_rule（业务/报价规则）、domain_experience（行业经验）；client 作用域仅限 client_profile（客户画像）、commitment（待办承诺）、progress（施工进度）。")
                            // execute does not check kind against this enum: its only kind check
                            // is CLIENT_ONLY_KINDS in non-client windows, and inferLevel maps any
                            // unlisted kind to level 3.
                            putJsonArray("enum") { add(JsonPrimitive("owner_style")); add(JsonPrimitive("company_rule")); add(JsonPrimitive("domain_experience")); add(JsonPrimitive("client_profile")); add(JsonPrimitive("commitment")); add(JsonPrimitive("progress")) }
                        }
                        putJsonObject("content") { put("type", "string") }
                        putJsonObject("item_id") { put("type", "integer") }
                        putJsonObject("expected_version") { put("type", "integer") }
                        putJsonObject("confidence") { put("type", "string") }
                        putJsonObject("pinned") { put("type", "boolean") }
                        putJsonObject("valid_until_days") { put("type", "integer") }
                        putJsonObject("reason") { put("type", "string") }
                    }
                }
            }
        }
    }

    override suspend fun execute(args: JsonObject, ctx: ToolContext): ToolResult {
        val opsArray = args["ops"] as? JsonArray ?: return ToolResult("参数 ops 必须是数组", isError = true)
        if (opsArray.isEmpty()) return ToolResult("ops 不能为空", isError = true)

        // One batch id and one timestamp per call are shared by every command, so expiry times are
        // counted from the same instant.
        val batchId = newBatchId()
        val now = clock.nowMillis()
        val commands = mutableListOf<MemoryCommand>()

        // Elements are handled in array order, so the commands keep the order of the ops.
        for (opEl in opsArray) {
            val op = opEl as? JsonObject ?: return ToolResult("ops 中的每一项必须是 JSON 对象", isError = true)
            val action = (op["action"] as? JsonPrimitive)?.contentOrNull?.trim() ?: return ToolResult("每条 op 必须提供 action", isError = true)
            val scope = (op["scope"] as? JsonPrimitive)?.contentOrNull?.trim()
            val kind = (op["kind"] as? JsonPrimitive)?.contentOrNull?.trim()
            val content = (op["content"] as? JsonPrimitive)?.contentOrNull?.trim()
            val itemId = (op["item_id"] as? JsonPrimitive)?.longOrNull
            val expectedVersion = (op["expected_version"] as? JsonPrimitive)?.longOrNull
            // When absent or JSON null, confidence defaults to user_explicit, and reason below
            // likewise gets a fixed default text.
            val confidence = (op["confidence"] as? JsonPrimitive)?.contentOrNull?.trim() ?: "user_explicit"
            val pinned = (op["pinned"] as? JsonPrimitive)?.booleanOrNull
            // Zero, negative or non-integer values become null, meaning no expiry. The Long
            // conversion on the next line keeps the product from overflowing Int: 30 days gives 30
            // × 86,400,000 = 2,592,000,000 ms, above Int's maximum, and that is added to now.
            val validUntilDays = (op["valid_until_days"] as? JsonPrimitive)?.intOrNull?.takeIf { it > 0 }
            val validUntil = validUntilDays?.let { now + it.toLong() * 86_400_000L }
            val reason = (op["reason"] as? JsonPrimitive)?.contentOrNull?.trim() ?: "对话助手记录"

            // Built from the context's client id alone, so no op can choose a different owner.
            val owner = ConversationMemoryOwner(ctx.clientId)
            
            // 安全策略：绝不允许跨域修改记忆
            if (ctx.isGlobalThread != (ctx.clientId == null) || (scope != null && scope != owner.scope)) {
                 // Reached when the window flags disagree (a global thread must have no client id,
                 // a client thread must have one) or when an op names a scope other than the
                 // owner's; an op that omits scope passes this part.
                 return ToolResult("安全策略拒绝：不能通过参数改变当前窗口的记忆作用域。", isError = true)
            }
            // After the check above, a global thread and a null client id go together, so this
            // branch covers exactly the non-client windows; a null kind is not in
            // CLIENT_ONLY_KINDS and passes.
            if (ctx.isGlobalThread || ctx.clientId == null) {
                 // 非客户窗口：不能写入客户作用域或客户专属分类
                 if (owner.scope == "client" || kind in CLIENT_ONLY_KINDS) {
                     return ToolResult("安全策略拒绝：全局窗口不能写入或修改客户专属记忆，请切换到对应客户窗口。", isError = true)
                 }
            }

            val command: MemoryCommand = when (action) {
                "create" -> {
                    // create needs a kind and content that is non-empty after trimming; the client
                    // id is stored only when the owner's scope is client, and pinned defaults to
                    // false.
                    val createKind = kind ?: return ToolResult("create 操作必须指定 kind", isError = true)
                    val createContent = content?.takeIf { it.isNotEmpty() } ?: return ToolResult("create 操作必须指定 content", isError = true)
                    CreateMemoryItemCommand(
                        batchId = batchId,
                        actor = "main_agent",
                        scope = owner.scope,
                        clientId = if (owner.scope == "client") ctx.clientId else null,
                        level = inferLevel(createKind),
                        kind = createKind,
                        content = createContent,
                        confidence = confidence,
                        pinned = pinned ?: false,
                        validUntil = validUntil,
                        sourceRef = "turn:${ctx.turnMessageId}",
                        reason = reason,
                    )
                }
                "update" -> {
                    val id = itemId ?: return ToolResult("update 操作必须指定 item_id", isError = true)
                    val version = expectedVersion ?: return ToolResult("update 操作必须指定 expected_version", isError = true)
                    // Fields left out of the op stay null here, and level is derived only when
                    // kind is given.
                    UpdateMemoryItemCommand(
                        batchId = batchId,
                        actor = "main_agent",
                        itemId = id,
                        expectedVersion = version,
                        content = content,
                        kind = kind,
                        level = kind?.let { inferLevel(it) },
                        confidence = confidence,
                        pinned = pinned,
                        validUntil = validUntil,
                        owner = owner,
                        sourceRef = "turn:${ctx.turnMessageId}",
                        reason = reason,
                    )
                }
                "supersede" -> {
                    val id = itemId ?: return ToolResult("supersede 操作必须指定 item_id", isError = true)
                    val version = expectedVersion ?: return ToolResult("supersede 操作必须指定 expected_version", isError = true)
                    // Unlike update, supersede requires non-empty new content; the target is
                    // picked by item_id and guarded by expected_version.
                    val newContentStr = content?.takeIf { it.isNotEmpty() } ?: return ToolResult("supersede 操作必须指定 new content", isError = true)
                    SupersedeMemoryItemCommand(
                        batchId = batchId,
                        actor = "main_agent",
                        targetItemId = id,
                        owner = owner,
                        expectedVersion = version,
                        newContent = newContentStr,
                        newKind = kind,
                        newLevel = kind?.let { inferLevel(it) },
                        newConfidence = confidence,
                        pinned = pinned,
                        validUntil = validUntil,
                        sourceRef = "turn:${ctx.turnMessageId}",
                        reason = reason,
                    )
                }
                "delete" -> {
                    val id = itemId ?: return ToolResult("delete 操作必须指定 item_id", isError = true)
                    val version = expectedVersion ?: return ToolResult("delete 操作必须指定 expected_version", isError = true)
                    // delete carries only the id, the version guard, the owner and the reason; any
                    // kind, content or expiry in the op is ignored.
                    DeleteMemoryItemCommand(
                        owner = owner,
                        batchId = batchId,
                        actor = "main_agent",
                        itemId = id,
                        expectedVersion = version,
                        reason = reason,
                    )
                }
                else -> return ToolResult("不支持的 action: $action", isError = true)
            }
            commands += command
        }

        // All commands go to the writer in one CommitBatchCommand. Applied, NoOp and
        // FactConflictCreated give normal results, Conflict and Rejected return the writer's
        // reason as an error, and any other result type is reported as an error with its class
        // name.
        return when (val result = memoryWriter.submit(CommitBatchCommand(batchId = batchId, commands = commands))) {
            is MemoryCommitResult.Applied -> ToolResult("记忆已落库：batch_id=${result.batchId}, ops=${result.opIds}, item_ids=${result.affectedItemIds}")
            is MemoryCommitResult.NoOp -> ToolResult(result.reason)
            is MemoryCommitResult.Conflict -> ToolResult(result.reason, isError = true)
            is MemoryCommitResult.Rejected -> ToolResult(result.reason, isError = true)
            is MemoryCommitResult.FactConflictCreated -> ToolResult("已创建硬事实冲突记录 id=${result.conflictId}")
            else -> ToolResult("未知提交结果: ${result::class.simpleName}", isError = true)
        }
    }

    /**
     * commitment and progress give 1, client_profile gives 2, and every other string, including
     * the three global kinds and any unlisted kind, gives 3. For example, an update with kind
     * progress sets level 1, while one without kind leaves level null.
     */
    private fun inferLevel(kind: String): Int = when (kind) {
        "commitment" -> 1
        "progress" -> 1
        "client_profile" -> 2
        else -> 3  // owner_style / company_rule / domain_experience
    }

    companion object {
        /**
         * The client-scope kinds named in the schema description; a non-client window is refused
         * any op whose kind is one of these.
         */
        private val CLIENT_ONLY_KINDS = setOf("client_profile", "commitment", "progress")
    }
}
