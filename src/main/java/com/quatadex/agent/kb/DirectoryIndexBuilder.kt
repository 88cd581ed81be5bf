/*
 * Builds a compact tree-style text index of the knowledge-base files a chat scope may read, so it
 * can be injected into a system prompt. getDirectoryIndex runs on the IO dispatcher, checks the
 * scope, loads the scope's files and groups them by first path segment. It then renders the tree
 * at three falling detail levels and returns the first whose TokenEstimator estimate fits
 * maxTokens. If none fits, it trims the minimal tree line by line. Only directories returned by
 * PathPolicy for the scope are rendered, in that list's order.
 */
package com.quatadex.agent.kb

import com.quatadex.agent.chat.DirectoryIndexProvider
import com.quatadex.agent.core.common.DefaultDispatchersProvider
import com.quatadex.agent.core.common.DispatchersProvider
import com.quatadex.agent.data.db.entity.KbFileEntity
import com.quatadex.agent.kb.PathPolicy.AccessScope
import com.quatadex.agent.llm.TokenEstimator
import kotlinx.coroutines.withContext

/**
 * 目录结构注入（三级降级）
 *
 * 生成知识库的树形文本索引，注入 System Prompt。
 * Full → Reduced → Minimal 三级降级，确保索引 Token ≤ maxTokens（默认 300）。
 */
class DirectoryIndexBuilder(
    private val indexStore: KbIndexStore,
    private val dispatchers: DispatchersProvider = DefaultDispatchersProvider(),
    private val maxTokens: Int = MAX_INDEX_TOKENS,
) : DirectoryIndexProvider {

    companion object {
        const val MAX_INDEX_TOKENS = 300
    }

    /**
     * Returns an empty string for an invalid scope, so callers get no index rather than an error.
     */
    override suspend fun getDirectoryIndex(clientId: Long?, isGlobalThread: Boolean): String =
        withContext(dispatchers.io) {
            val scope = AccessScope(clientId, isGlobalThread)
            if (!scope.isValid()) return@withContext ""

            val allFiles = indexStore.listFilesForScope(clientId, isGlobalThread)
            val topDirs = PathPolicy.accessibleTopDirsForRead(scope)

            // 按顶层目录分组
            val grouped = allFiles.groupBy { it.relativePath.substringBefore('/') }

            // Level 1 — Full
            val full = renderTree(topDirs, grouped, scope, maxFilesPerDir = 4, includeSubdirs = true)
            // Each level is a strict reduction of the previous one, so the first level that fits
            // is the most detailed that fits.
            if (TokenEstimator.estimateText(full) <= maxTokens) return@withContext full

            // Level 2 — Reduced
            val reduced = renderTree(topDirs, grouped, scope, maxFilesPerDir = 2, includeSubdirs = true)
            if (TokenEstimator.estimateText(reduced) <= maxTokens) return@withContext reduced

            // Level 3 — Minimal
            val minimal = renderTree(topDirs, grouped, scope, maxFilesPerDir = 0, includeSubdirs = false)
            if (TokenEstimator.estimateText(minimal) <= maxTokens) return@withContext minimal

            // Guardrail fallback — truncate minimal output to the strict token budget.
            return@withContext minimal.truncateLinesToTokenBudget(maxTokens)
        }

    /**
     * Draws box characters: the last top directory gets └── and its children are indented with
     * spaces instead of │.
     */
    private fun renderTree(
        accessibleTopDirs: List<String>,
        filesByTopDir: Map<String, List<KbFileEntity>>,
        scope: AccessScope,
        maxFilesPerDir: Int,
        includeSubdirs: Boolean,
    ): String {
        val lines = mutableListOf<String>()
        lines.add("workspace/")

        accessibleTopDirs.forEachIndexed { idx, topDir ->
            val isLast = idx == accessibleTopDirs.lastIndex
            val prefix = if (isLast) "└── " else "├── "
            val childPrefix = if (isLast) "    " else "│   "
            val files = filesByTopDir[topDir] ?: emptyList()

            // In a non-global thread this directory is shown narrowed to the scope's client
            // directory. It relies on clientId being non-null here.
            if (topDir == "01_客户档案" && !scope.isGlobalThread) {
                val clientDirName = scope.clientId!!
                lines.add("$prefix$topDir/$clientDirName/ (${files.size}份)")

                if (includeSubdirs) {
                    // Show subdirectory structure in a single line
                    val subDirPrefix = "$topDir/$clientDirName/"
                    // Starts from the policy's fixed subdirectory names, then appends any extra
                    // names found in file paths, without duplicates.
                    val subDirs = PathPolicy.CLIENT_SUBDIRS.toMutableList()
                    // Also discover actual subdirs from files
                    val actualSubs = files.mapNotNull { f ->
                        val rel = f.relativePath.removePrefix(subDirPrefix)
                        // For example, "01_客户档案/42/notes/a.txt" with clientId 42 gives "notes". A
                        // file directly in the client directory has no '/' left, so it yields null
                        // and is skipped.
                        rel.substringBefore('/', "").ifEmpty { null }
                    }
                    for (s in actualSubs) {
                        if (s !in subDirs) subDirs.add(s)
                    }
                    lines.add("$childPrefix├── 子目录: ${subDirs.joinToString("/") { "$it/" }}")

                    // Show a few files
                    val showFiles = files.take(maxFilesPerDir)
                    for (f in showFiles) {
                        val rel = f.relativePath.removePrefix(subDirPrefix)
                        lines.add("$childPrefix├── $rel")
                    }
                    if (files.size > showFiles.size) {
                        lines.add("$childPrefix└── ...(另${files.size - showFiles.size}份，用 kb_list_dir/kb_search 查阅)")
                    }
                }
            } else {
                // Regular directory — show file count and sample files
                lines.add("$prefix$topDir/ (${files.size}份)")

                // With maxFilesPerDir 0 (Minimal), only the header line with the count is emitted.
                if (maxFilesPerDir > 0 && files.isNotEmpty()) {
                    val showFiles = files.take(maxFilesPerDir)
                    for ((fIdx, f) in showFiles.withIndex()) {
                        val rel = f.relativePath.removePrefix("$topDir/")
                        // └── goes on the last shown file only when no overflow line follows. With
                        // 3 files and a limit of 2, both shown files get ├── and "...(另1份)" closes
                        // the branch.
                        val fPrefix = if (fIdx == showFiles.lastIndex && files.size <= showFiles.size) {
                            "└── "
                        } else {
                            "├── "
                        }
                        lines.add("$childPrefix$fPrefix$rel")
                    }
                    if (files.size > showFiles.size) {
                        lines.add("$childPrefix└── ...(另${files.size - showFiles.size}份)")
                    }
                }
            }
        }

        return lines.joinToString("\n")
    }

    /**
     * Guardrail fallback: accumulate lines while the cumulative token estimate stays within
     * [budgetTokens], stopping at the first line that would push it over. If not even one line fits,
     * fall back to a char-by-char search for the longest prefix within budget.
     */
    private fun String.truncateLinesToTokenBudget(budgetTokens: Int): String {
        val lines = lines()
        val acc = mutableListOf<String>()
        for (line in lines) {
            // The estimate is taken on the newline-joined text, so it matches exactly what is
            // returned.
            if (TokenEstimator.estimateText((acc + line).joinToString("\n")) > budgetTokens) break
            acc.add(line)
        }
        // Reached only when the first line alone exceeds the budget. The result is then the
        // longest character prefix of the whole text that fits.
        if (acc.isEmpty()) {
            val sb = StringBuilder()
            for (ch in this) {
                if (TokenEstimator.estimateText(sb.toString() + ch) > budgetTokens) break
                sb.append(ch)
            }
            return sb.toString()
        }
        return acc.joinToString("\n")
    }
}
