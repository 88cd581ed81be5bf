/*
 * Projects one client's database rows into a Markdown overview file inside a fixed workspace
 * directory tree. ensureInitialized builds the preset tree, and ensureClientDirectory adds a
 * per-client folder and its subfolders. generateClientOverviewFile reads the client, its facts and
 * its unexpired client-scope memories, renders them with renderClientOverviewMarkdown, and
 * overwrites the file through the AtomicFileWriter. A single clock reading drives the expiry
 * filter, the rendered generation time and the returned snapshot. The directory calls only create
 * what is missing, so they are repeated before every generation.
 */
package com.quatadex.agent.kb

import com.quatadex.agent.core.common.Clock
import com.quatadex.agent.core.common.SystemWallClock
import com.quatadex.agent.core.storage.AtomicFileWriter
import com.quatadex.agent.core.storage.DataPaths
import com.quatadex.agent.data.db.dao.ClientDao
import com.quatadex.agent.data.db.dao.ClientFactDao
import com.quatadex.agent.data.db.dao.MemoryDao
import com.quatadex.agent.data.db.entity.ClientEntity
import com.quatadex.agent.data.db.entity.ClientFactEntity
import com.quatadex.agent.data.db.entity.MemoryItemEntity
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * 工作区与固定目录树初始化。
 *
 * 所有路径统一走 [DataPaths.workspaceDir]。
 *
 * 客户档案的结构化字段统一落数据库；本类负责把客户档案由
 * **数据库按需派生为 Markdown 概览** 投射到固定路径
 *「01_客户档案/{clientId}/档案概览.md」。
 * 该文件**不可手工编辑**——由 [generateClientOverviewFile] 原子覆盖重生。
 */
class Workspace(
    private val dataPaths: DataPaths,
    private val atomicWriter: AtomicFileWriter = AtomicFileWriter(),
    private val clock: Clock = SystemWallClock,
) {

    /** 工作区根目录 = workspace/。 */
    val rootDir: File
        get() = dataPaths.workspaceDir

    /**
     * 初始化工作区固定索引目录树。
     *
     * 幂等：已存在的目录跳过、不覆盖。
     */
    fun ensureInitialized(): File {
        // This runs before the preset folders are created under rootDir; mkdirs would create any
        // missing parents of each folder anyway.
        dataPaths.ensureDirectories()
        for (directory in PathPolicy.PRESET_DIRS) {
            val dir = File(rootDir, directory)
            // Existing folders are left untouched, and a false result from mkdirs is ignored
            // rather than raised.
            if (!dir.exists()) dir.mkdirs()
        }
        return rootDir
    }

    /**
     * 确保单客户档案目录及其固定子目录物理存在。
     *
     * **不**生成档案概览文件——概览由 [generateClientOverviewFile] 生成。
     *
     * 幂等：已存在的目录跳过、不覆盖；clientId 必须为正数。
     *
     * @return 客户档案根目录 [File]。
     */
    fun ensureClientDirectory(clientId: Long): File {
        // Zero or negative ids throw IllegalArgumentException before any directory is touched.
        require(clientId > 0) { "clientId must be positive, got $clientId" }
        // The whole preset tree is re-checked on every call, so a client folder never exists
        // without its siblings.
        ensureInitialized()
        val clientDir = clientDir(clientId)
        if (!clientDir.exists()) clientDir.mkdirs()

        for (sub in PathPolicy.CLIENT_SUBDIRS) {
            val child = File(clientDir, sub)
            if (!child.exists()) child.mkdirs()
        }
        return clientDir
    }

    /** 客户档案根目录 = workspace/01_客户档案/{clientId}/。 */
    fun clientDir(clientId: Long): File =
        File(File(rootDir, "01_客户档案"), clientId.toString())

    /**
     * 客户档案概览文件相对路径
     *（01_客户档案/{clientId}/档案概览.md）。
     *
     * 该文件由数据库自动派生生成（[generateClientOverviewFile]）。
     */
    fun clientOverviewRelativePath(clientId: Long): String =
        "01_客户档案/$clientId/档案概览.md"

    /** 客户档案概览文件绝对 [File]。 */
    fun clientOverviewFile(clientId: Long): File =
        File(clientDir(clientId), "档案概览.md")

    /** 生成档案概览的产物快照。 */
    data class GeneratedOverview(
        val relativePath: String,
        val file: File,
        val markdown: String,
        val updatedAt: Long,
    )

    /**
     * 从数据库即时聚合客户结构化要素与活跃记忆，覆盖原子写入
     *「档案概览.md」。
     *
     * **只读三张表**（[ClientEntity] [ClientFactEntity] [MemoryItemEntity]）——不发
     * 任何 LLM 调用。
     *
     * 查不到客户时返回 null；写文件失败时异常抛给调用方。
     */
    suspend fun generateClientOverviewFile(
        clientId: Long,
        clientDao: ClientDao,
        clientFactDao: ClientFactDao,
        memoryDao: MemoryDao,
    ): GeneratedOverview? {
        // 查不到客户行 → 跳过概览生成、返回 null。
        val client = clientDao.getById(clientId) ?: return null

        // Facts are rendered in the order the DAO returns them; no sorting or deduplication
        // happens here.
        val facts = clientFactDao.listByClient(clientId)
        // One timestamp is taken so the filter, the header time and updatedAt all agree.
        val nowMs = clock.nowMillis()
        // 概览只纳入 active（未过期）scope='client' 记忆；
        // 过期项不派生进概览，避免 Agent 把已失效信息当现状引用。
        val activeMemories = memoryDao.listActiveByScope("client", clientId)
            .filter { item -> item.validUntil == null || item.validUntil > nowMs }
        // A client row with a non-positive id fails the require here, after the reads and before
        // any file is written.
        ensureClientDirectory(clientId)
        val markdown = renderClientOverviewMarkdown(
            client = client,
            facts = facts,
            activeMemories = activeMemories,
            generatedAtMs = nowMs,
        )
        val relativePath = clientOverviewRelativePath(clientId)
        val overviewFile = clientOverviewFile(clientId)
        // Any write failure propagates, so no GeneratedOverview is returned for a file that was
        // not written.
        atomicWriter.writeText(overviewFile, markdown)
        return GeneratedOverview(
            relativePath = relativePath,
            file = overviewFile,
            markdown = markdown,
            updatedAt = nowMs,
        )
    }

    /**
     * 客户档案概览 Markdown 渲染。
     *
     * 区段顺序固定：客户标题 → 客户基础信息 → 结构化硬事实（最新值）→ 活跃客户记忆与待办 → 元信息。
     */
    fun renderClientOverviewMarkdown(
        client: ClientEntity,
        facts: List<ClientFactEntity>,
        activeMemories: List<MemoryItemEntity>,
        generatedAtMs: Long,
    ): String = buildString {
        appendLine("# 客户档案概览：${client.name}")
        appendLine()
        appendLine("- **客户编号**：#${client.id}")
        appendLine("- **状态**：${formatClientStatus(client.status)}")
        // Blank or whitespace-only community and phone values render as "未填写".
        appendLine("- **小区 / 地址**：${client.community.takeIf { it.isNotBlank() } ?: "未填写"}")
        appendLine("- **联系电话**：${client.phone.takeIf { it.isNotBlank() } ?: "未填写"}")
        appendLine("- **生成时间**：${formatTimestamp(generatedAtMs)}")
        appendLine()
        appendLine("## 结构化硬事实（以当前最新值为准）")
        if (facts.isEmpty()) {
            appendLine("暂无结构化硬事实记录。")
        } else {
            appendLine("| 事实项 | 当前值 | 单位 | 来源/可信度 |")
            appendLine("| --- | --- | --- | --- |")
            for (fact in facts) {
                // valueText wins unless blank; for example, a blank text with valueDecimal "12.5"
                // shows "12.5", and both missing show an empty cell.
                val value = fact.valueText.ifBlank { fact.valueDecimal ?: "" }
                // A null or blank unit shows as "-".
                val unit = fact.unit.orEmpty().ifBlank { "-" }
                val confidence = formatConfidence(fact.confidence)
                // The confidence label is not escaped, unlike the other three cells.
                appendLine("| ${escapeTableCell(fact.factKey)} | ${escapeTableCell(value)} | ${escapeTableCell(unit)} | $confidence |")
            }
        }
        appendLine()
        appendLine("## 活跃客户记忆与待办")
        if (activeMemories.isEmpty()) {
            appendLine("暂无活跃记忆条目。")
        } else {
            for (item in activeMemories) {
                val pin = if (item.pinned) "[置顶] " else ""
                // A pinned level-2 "progress" item renders as "- [置顶] [L2·进度动态] …", and content is
                // written as-is.
                appendLine("- $pin[L${item.level}·${formatMemoryKind(item.kind)}] ${item.content}")
            }
        }
        appendLine()
        appendLine("> 说明：本文件由数据库按需派生生成，请勿直接手工覆写。")
    }

    /**
     * This keeps a value inside one table cell; for example, "a|b\nc" becomes "a\|b c", and outer
     * spaces are trimmed.
     */
    private fun escapeTableCell(raw: String): String =
        raw.replace("|", "\\|").replace("\n", " ").trim()

    /**
     * Unknown statuses fall through unchanged, so new values still appear in raw form.
     */
    private fun formatClientStatus(status: String): String = when (status) {
        "following" -> "跟进中"
        "completed" -> "已完工"
        "lost" -> "已流失"
        "in_progress" -> "施工/方案中"
        else -> status
    }

    /**
     * Unrecognised confidence codes are shown raw, the same way as the status and kind labels.
     */
    private fun formatConfidence(confidence: String): String = when (confidence) {
        "user_explicit" -> "用户明确"
        "user_confirmed" -> "用户确认"
        "kb_derived" -> "档案提取"
        "agent_inferred" -> "助手推断"
        else -> confidence
    }

    /** scope='client' 记忆条目 kind 的概览中文标签。 */
    private fun formatMemoryKind(kind: String): String = when (kind) {
        "commitment" -> "承诺与约定"
        "client_profile" -> "客户画像"
        "progress" -> "进度动态"
        else -> kind
    }

    private fun formatTimestamp(epochMs: Long): String {
        // A fresh formatter per call means no SimpleDateFormat instance is shared between calls.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
        // The time is always rendered in Asia/Shanghai, whatever the device's own zone is.
        sdf.timeZone = TimeZone.getTimeZone("Asia/Shanghai")
        return sdf.format(Date(epochMs))
    }
}
