/*
 * Builds the long-term memory text for the system prompt on each call, reading the client, fact
 * and memory tables fresh every time. A single local helper charges every candidate line against
 * the token budget, so whichever section comes earlier gets first claim on it. A client window
 * writes its identity header, then safe facts, then filtered and sorted client memories, and every
 * window ends with global memories. Each section's items pass through the safety scanner before
 * they are counted. The result is the accepted lines joined by newlines.
 */
package com.quatadex.agent.memory

import com.quatadex.agent.chat.MemorySnapshotProvider
import com.quatadex.agent.core.common.Clock
import com.quatadex.agent.core.common.SystemWallClock
import com.quatadex.agent.data.db.dao.ClientDao
import com.quatadex.agent.data.db.dao.ClientFactDao
import com.quatadex.agent.data.db.dao.MemoryDao
import com.quatadex.agent.data.db.entity.ClientFactEntity
import com.quatadex.agent.data.db.entity.MemoryItemEntity
import com.quatadex.agent.llm.TokenEstimator

/**
 * 记忆快照构建器，实现 [MemorySnapshotProvider] 接口。
 *
 * 每次请求时动态读取数据库，重建注入 System Prompt 的长期记忆快照。
 * 按优先级逐行拼装并估算 Token，总量不超过 [maxTokens]。
 *
 * 每个段落仅在有内容时尝试写入 header，header 写入成功后再逐条追加条目；
 * 某条超出预算即结束该段落的追加，后续段落仍会按剩余预算尝试写入。
 */
class SnapshotBuilder(
    private val clientDao: ClientDao,
    private val clientFactDao: ClientFactDao,
    private val memoryDao: MemoryDao,
    private val safetyScanner: SafetyScanner,
    private val clock: Clock = SystemWallClock,
    private val maxTokens: Int = DEFAULT_MAX_SNAPSHOT_TOKENS,
) : MemorySnapshotProvider {

    companion object {
        /**
         * Budget in estimated tokens, counted per line by tryAppendLine and not by characters.
         */
        const val DEFAULT_MAX_SNAPSHOT_TOKENS = 2000

        /**
         * Commitments come first, then pinned items, then the newest updatedAt. For example, an
         * unpinned commitment sorts ahead of a pinned progress item.
         */
        private val clientMemoryComparator = Comparator<MemoryItemEntity> { a, b ->
            val aCommitment = a.kind == "commitment"
            val bCommitment = b.kind == "commitment"
            if (aCommitment != bCommitment) {
                return@Comparator if (aCommitment) -1 else 1
            }
            if (a.pinned != b.pinned) {
                return@Comparator if (a.pinned) -1 else 1
            }
            return@Comparator b.updatedAt.compareTo(a.updatedAt)
        }

        /**
         * Same as the client ordering but without the commitment tier, because global items only
         * rank by pinned and then recency.
         */
        private val globalMemoryComparator = Comparator<MemoryItemEntity> { a, b ->
            if (a.pinned != b.pinned) {
                return@Comparator if (a.pinned) -1 else 1
            }
            return@Comparator b.updatedAt.compareTo(a.updatedAt)
        }
    }

    override suspend fun getMemorySnapshot(clientId: Long?, isGlobalThread: Boolean): String {
        // Read once, so every expiry check in this call compares against the same instant.
        val now = clock.nowMillis()
        val out = mutableListOf<String>()
        var tokensUsed = 0

        fun tryAppendLine(line: String): Boolean {
            // Each line costs its estimate plus one, so a line estimated at 10 tokens uses 11 of
            // the 2000 budget.
            val lineTokens = TokenEstimator.estimateText(line) + 1
            // A rejected line changes neither out nor tokensUsed, so a later, shorter line from
            // another section can still fit.
            if (tokensUsed + lineTokens > maxTokens) return false
            out.add(line)
            tokensUsed += lineTokens
            return true
        }

        // A null clientId takes the global path even when isGlobalThread is false.
        if (isGlobalThread || clientId == null) {
            // ---------------- 全局答疑窗口 ----------------
            if (tryAppendLine("【当前对话窗口：全局装修助手窗口（跨客户只读）】")) {
                tryAppendLine(
                    "- 作用域说明：当前为全局助手窗口，仅可只读查询 client_list 与公共知识库，" +
                        "不可直接修改具体客户状态、记忆或硬事实。",
                )
            }
        } else {
            // ---------------- 客户专属作用域 ----------------
            val clientEntity = clientDao.getById(clientId)
            // If the client row is missing, both checks are false and the client's memories are
            // not restricted.
            val isClientClosed = clientEntity?.status == "completed" || clientEntity?.status == "lost"
            if (tryAppendLine("【当前对话窗口：客户专属窗口】")) {
                // Falls back to the id when the row is missing or the name is blank, e.g. 客户#42.
                val name = clientEntity?.name?.takeIf { it.isNotBlank() } ?: "客户#$clientId"
                tryAppendLine("- 客户姓名：$name")

                clientEntity?.community?.takeIf { it.isNotBlank() }?.let {
                    tryAppendLine("- 小区/地址：$it")
                }
                clientEntity?.phone?.takeIf { it.isNotBlank() }?.let {
                    tryAppendLine("- 联系电话：$it")
                }

                // A null or unrecognised status is shown as following.
                val statusStr = when (clientEntity?.status) {
                    "completed" -> "已结案"
                    "in_progress" -> "施工中"
                    "following" -> "跟进中"
                    "lost" -> "已流失"
                    else -> "跟进中"
                }
                tryAppendLine("- 跟进状态：$statusStr")
                // The detail lines ignore tryAppendLine's result, so one skipped line does not
                // stop the later lines, which are each tried.
                tryAppendLine("- 专属目录：01_客户档案/$clientId/")
                tryAppendLine(
                    "- 作用域说明：当前已是该客户的专属窗口，所有沟通、报价、记忆与硬事实读写" +
                        "均直接归属此客户，无需提示用户切换窗口。",
                )
            }

            // 1. 持久事实块（只读回显）
            val facts = clientFactDao.listByClient(clientId)
            // Filtering happens before the header, so if every fact is unsafe the header is not
            // written either.
            val safeFacts = facts.filter { isSafeFact(it) }
            if (safeFacts.isNotEmpty()) {
                if (tryAppendLine("【客户硬事实（唯一最新为准）】")) {
                    for (fact in safeFacts) {
                        val line = formatFactLine(fact)
                        // Stops this section at the first line that does not fit, even if later
                        // lines are shorter.
                        if (!tryAppendLine(line)) break
                    }
                }
            }

            // 2. 动态记忆与进度块
            val clientMemories = memoryDao.listActiveByScope("client", clientId)
            // An item expires when validUntil equals now; it has to be strictly later than now to
            // stay.
            val filteredClient = clientMemories.asSequence()
                .filter { it.validUntil == null || it.validUntil > now }
                .filter { item ->
                    // 已结案或已流失的客户只保留客户画像
                    if (isClientClosed) {
                        // Completed or lost clients keep only client_profile items; progress and
                        // commitments drop out.
                        item.kind == "client_profile"
                    } else {
                        true
                    }
                }
                .filter { item ->
                    safetyScanner.scanForLoad(item.content) is SafetyScanResult.Safe
                }
                .sortedWith(clientMemoryComparator)
                .toList()

            if (filteredClient.isNotEmpty()) {
                if (tryAppendLine("【当前客户档案与跟进】")) {
                    for (item in filteredClient) {
                        val line = formatMemoryLine(item)
                        if (!tryAppendLine(line)) break
                    }
                }
            }
        }

        // ---------------- 用户习惯与领域经验 ----------------
        val globalMemories = memoryDao.listActiveByScope("global", null)
        val filteredGlobal = globalMemories.asSequence()
            .filter { it.validUntil == null || it.validUntil > now }
            .filter { item ->
                safetyScanner.scanForLoad(item.content) is SafetyScanResult.Safe
            }
            .sortedWith(globalMemoryComparator)
            .toList()

        if (filteredGlobal.isNotEmpty()) {
            if (tryAppendLine("【用户偏好与行业经验】")) {
                for (item in filteredGlobal) {
                    val line = formatMemoryLine(item)
                    if (!tryAppendLine(line)) break
                }
            }
        }

        // Returns an empty string when not even the first header fits.
        return out.joinToString("\n")
    }

    private fun isSafeFact(fact: ClientFactEntity): Boolean {
        val valueSafe = safetyScanner.scanForLoad(fact.valueText) is SafetyScanResult.Safe
        // A null or blank unit is not scanned and counts as safe; only the value must pass.
        val unitSafe = fact.unit.isNullOrBlank() ||
            safetyScanner.scanForLoad(fact.unit) is SafetyScanResult.Safe
        return valueSafe && unitSafe
    }

    private fun formatFactLine(fact: ClientFactEntity): String {
        val unitStr = fact.unit?.takeIf { it.isNotBlank() }?.let { " $it" } ?: ""
        // A value of 120 with unit m² and confidence high formats as "- area: 120 m² (high)".
        return "- ${fact.factKey}: ${fact.valueText}$unitStr (${fact.confidence})"
    }

    private fun formatMemoryLine(item: MemoryItemEntity): String {
        val kindLabel = formatKindLabel(item.kind)
        val pinStr = if (item.pinned) "[置顶]" else ""
        // A pinned commitment renders as "- [待办承诺][置顶] content". A kind with no label uses its raw
        // kind string.
        return "- [$kindLabel]$pinStr ${item.content}"
    }

    private fun formatKindLabel(kind: String): String {
        return when (kind) {
            "client_profile" -> "客户画像"
            "progress" -> "施工进度"
            "owner_style" -> "用户偏好"
            "commitment" -> "待办承诺"
            "company_rule" -> "业务规则"
            "domain_experience" -> "行业经验"
            else -> kind
        }
    }
}
