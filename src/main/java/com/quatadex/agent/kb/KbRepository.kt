/*
 * Knowledge-base facade that checks every list, read, write and search against
 * PathPolicy.authorize and runs the disk work on the IO dispatcher. Writes take the shared
 * writeMutex, write the bytes atomically and then index the content, so the index is updated only
 * after the file is on disk. When policy says a write needs confirmation, nothing is written:
 * proposeWrite parks the request in a single pending slot. resolveSharedWrite later clears that
 * slot and runs writeFile again with confirmedByUser set. Client overview pages are generated on
 * the first list or read that needs them, under the same lock, and only when all three DAOs were
 * supplied.
 */
package com.quatadex.agent.kb

import com.quatadex.agent.core.common.Clock
import com.quatadex.agent.core.common.DefaultDispatchersProvider
import com.quatadex.agent.core.common.DispatchersProvider
import com.quatadex.agent.core.common.SystemWallClock
import com.quatadex.agent.core.storage.AtomicFileWriter
import com.quatadex.agent.core.storage.BackupPublication
import com.quatadex.agent.data.db.dao.ClientDao
import com.quatadex.agent.data.db.dao.ClientFactDao
import com.quatadex.agent.data.db.dao.MemoryDao
import com.quatadex.agent.tools.ToolContext
import java.nio.file.Files
import java.util.UUID
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 知识库业务门面：
 *  - 所有写入经 [PathPolicy] 授权、经 [AtomicFileWriter] 原子落盘、再经 [KbIndexer] 建立索引；
 *  - 需确认的共享写入必须由用户确认（[resolveSharedWrite]）后才会写盘。
 */
class KbRepository(
    private val workspace: Workspace,
    private val indexStore: KbIndexStore,
    private val indexer: KbIndexer,
    private val atomicWriter: AtomicFileWriter = AtomicFileWriter(),
    private val tokenizer: KbTokenizer = DefaultKbTokenizer(),
    private val clientDao: ClientDao? = null,
    private val clientFactDao: ClientFactDao? = null,
    private val memoryDao: MemoryDao? = null,
    private val dispatchers: DispatchersProvider = DefaultDispatchersProvider(),
    private val clock: Clock = SystemWallClock,
) : KbFacade {

    /** 全局写入互斥，与工作区提交共用同一把锁。 */
    private val writeMutex: Mutex = BackupPublication.workspaceCommit

    /** 单槽 pending 共享写入请求。 */
    private val pending = MutableStateFlow<SharedWriteRequest?>(null)
    /**
     * Read-only view of the pending slot for observers such as a confirmation banner; null means
     * no request is waiting.
     */
    val pendingSharedWrite: StateFlow<SharedWriteRequest?> = pending.asStateFlow()

    /**
     * 工具写入入口：按 [ToolContext] 构造 [PathPolicy.AccessScope]；
     * 需确认的共享写入落 pending 槽等待用户确认，不写盘。
     */
    override suspend fun proposeWrite(rawPath: String, content: String, ctx: ToolContext): KbWriteResult {
        // The first attempt uses the tool's own scope with confirmedByUser false, so a path that
        // needs confirmation comes back as NeedsConfirmation without touching disk.
        val scope = PathPolicy.AccessScope.fromToolContext(ctx)
        val result = writeFile(rawPath, content, scope)
        if (result is KbWriteResult.NeedsConfirmation) {
            val now = clock.nowMillis()
            // An expired request does not block a new one: with prev.expiresAt = 1_000_000 and now
            // = 1_000_001, the check below passes and the new request replaces prev.
            val prev = pending.value
            // 旧槽未过期时拒绝新请求
            if (prev != null && now < prev.expiresAt) {
                return KbWriteResult.Denied("上一份共享写入仍待用户处理，本次内容未写入")
            }
            // The full content stays in memory in the slot until it is resolved or replaced;
            // expiresAt is now plus 300_000 ms.
            val request = SharedWriteRequest(
                id = UUID.randomUUID().toString(),
                threadId = ctx.threadId,
                turnMessageId = ctx.turnMessageId,
                relativePath = result.relativePath,
                content = content,
                expiresAt = now + 300_000L,
            )
            // compareAndSet against the value read above catches a concurrent proposeWrite that
            // filled the slot in between, so the loser is denied instead of overwriting it.
            if (!pending.compareAndSet(prev, request)) {
                return KbWriteResult.Denied("另一份共享写入仍待用户处理，本次内容未写入")
            }
        }
        // On NeedsConfirmation the caller still gets that result, with the normalized path; every
        // other result passes through unchanged.
        return result
    }

    /** 用户在确认横幅上操作：approve 进入授权后的系统动作写入路径；否则取消。 */
    override suspend fun resolveSharedWrite(id: String, threadId: Long, approve: Boolean): KbWriteResult {
        val request = pending.value ?: return KbWriteResult.Denied("请求已失效")
        // A wrong id or threadId leaves the slot untouched. A match clears it before the approve
        // and expiry checks, so approval, cancellation and timeout all consume the request, and a
        // repeated call with the same id is denied.
        if (request.id != id || request.threadId != threadId || !pending.compareAndSet(request, null)) {
            return KbWriteResult.Denied("请求已失效")
        }
        if (!approve) return KbWriteResult.Denied("已取消写入")
        // Expiry is checked only after the slot is cleared, so a late approval still empties the
        // slot and the write must be proposed again.
        if (clock.nowMillis() >= request.expiresAt) return KbWriteResult.Denied("确认已超时，请重新发起写入")
        // The approved write runs with a global-thread scope and no clientId, and confirmedByUser
        // true lets PathPolicy allow the path it earlier held back. The path used is the
        // normalized one stored from the first attempt.
        return writeFile(
            rawPath = request.relativePath,
            content = request.content,
            scope = PathPolicy.AccessScope(clientId = null, isGlobalThread = true),
            confirmedByUser = true,
        )
    }

    /**
     * 列出指定目录下的子文件和子目录并返回结构化结果。
     *
     * @param rawPath 输入路径，可为相对路径或符合 KB 规则的路径字符串
     * @param scope 当前调用作用域，用于裁剪结果中可见的文件与文件夹
     * @return 目录列表成功时返回包含路径和条目的 Success，失败时返回 Error
     */
    override suspend fun listDirectory(rawPath: String, scope: PathPolicy.AccessScope): KbListResult =
        withContext(dispatchers.io) {
            workspace.ensureInitialized()
            // A NeedsConfirmation result has no meaning for listing and is reported as an error
            // carrying its reason.
            val allowed = when (val r = PathPolicy.authorize(workspace.rootDir, rawPath, PathPolicy.Operation.LIST, scope)) {
                is PathPolicy.Result.Denied -> return@withContext KbListResult.Error(r.reason)
                is PathPolicy.Result.NeedsConfirmation -> return@withContext KbListResult.Error(r.reason)
                is PathPolicy.Result.Allowed -> r
            }
            val relativePath = allowed.normalizedRelativePath
            // 列举根目录：只列出当前作用域可读的顶层目录
            if (relativePath.isEmpty()) {
                val entries = PathPolicy.accessibleTopDirsForRead(scope)
                    .map { KbDirEntry(name = it, relativePath = it, isDirectory = true) }
                return@withContext KbListResult.Success("", entries)
            }
            // 单客户线程列举客户档案目录时，只返回当前客户的子目录
            if (relativePath == "01_客户档案" && !scope.isGlobalThread) {
                // The !! relies on a non-global scope carrying a clientId. The listing is built
                // only from the caller's own client directory, which ensureClientDirectory
                // provides, so other clients' folders are never enumerated.
                val ownClientId = scope.clientId!!
                val own = workspace.ensureClientDirectory(ownClientId)
                return@withContext KbListResult.Success(
                    relativePath,
                    listOf(KbDirEntry(own.name, "$relativePath/${own.name}", true)),
                )
            }
            // 单客户线程首次进入时惰性补齐概览页
            if (!scope.isGlobalThread && relativePath == "01_客户档案/${scope.clientId}") {
                val clientId = scope.clientId!!
                if (!workspace.clientOverviewFile(clientId).exists()) {
                    // This runs only when the overview file is missing. If any DAO is absent,
                    // refreshClientOverviewInternal returns null without writing, and the listing
                    // continues without the page.
                    writeMutex.withLock { refreshClientOverviewInternal(clientId) }
                }
            }
            val dir = allowed.resolvedFile
            if (!dir.exists()) return@withContext KbListResult.Error("目录不存在：$relativePath")
            // 显式校验列举对象是目录：文件须走 kb_read_file，避免把读文件误当列目录。
            if (!dir.isDirectory) {
                return@withContext KbListResult.Error("路径 '$relativePath' 是文件而非目录，请使用 kb_read_file 读取")
            }
            // 预计算一次，避免在循环中重复系统调用
            val workspaceRootCanonicalPath = workspace.rootDir.canonicalFile.path
            val entries = (dir.listFiles()?.asSequence() ?: emptySequence())
                .filter { child ->
                    // 过滤隐藏、临时文件和所有符号链接，防止符号链接穿透工作区边界
                    !child.name.startsWith(".") &&
                        !child.name.endsWith(".tmp") &&
                        !Files.isSymbolicLink(child.toPath())
                }
                .mapNotNull { child ->
                    // 纵深防御：确保 canonical 路径始终落在工作区根目录范围内。
                    // 无论何种符号链接场景，都不允许列出根目录以外的条目。
                    val canonicalChildPath = child.canonicalFile.path
                    // Children whose canonical path falls outside the root are dropped silently
                    // rather than reported.
                    if (!canonicalChildPath.startsWith(workspaceRootCanonicalPath)) return@mapNotNull null
                    val childRelativePath = "$relativePath/${child.name}"
                    // 文件条目需逐一校验；跨客户文件不可见
                    if (child.isFile && !PathPolicy.canReadRelativePath(childRelativePath, scope)) {
                        return@mapNotNull null
                    }
                    KbDirEntry(
                        name = child.name,
                        relativePath = childRelativePath,
                        isDirectory = child.isDirectory,
                        sizeBytes = if (child.isFile) child.length() else 0L,
                    )
                }
                .sortedWith(compareBy<KbDirEntry> { !it.isDirectory }.thenBy { it.name })
                .toList()
            KbListResult.Success(relativePath, entries)
        }

    /**
     * 读取指定文本文件内容并限制输出。
     *
     * @param rawPath 输入路径，可为相对路径或符合 KB 规则的路径字符串
     * @param startLine 起始行号，1-based，默认 1。小于 1 自动修正为 1
     * @param maxLines 最大读取行数，默认 150，上限 400。负值或 0 自动修正为 1
     * @return 读取成功时返回包含实际读取行范围、内容和是否截断信息的 Success，失败时返回 Error
     */
    suspend fun readFile(
        rawPath: String,
        scope: PathPolicy.AccessScope,
        startLine: Int = 1,
        maxLines: Int = DEFAULT_READ_MAX_LINES,
    ): KbReadResult = withContext(dispatchers.io) {
        workspace.ensureInitialized()
        val allowed = when (val r = PathPolicy.authorize(workspace.rootDir, rawPath, PathPolicy.Operation.READ, scope)) {
            is PathPolicy.Result.Denied -> return@withContext KbReadResult.Error(r.reason)
            is PathPolicy.Result.NeedsConfirmation -> return@withContext KbReadResult.Error(r.reason)
            is PathPolicy.Result.Allowed -> r
        }
        val relativePath = allowed.normalizedRelativePath
        // 读取客户概览页前惰性补齐
        scope.clientId?.let { clientId ->
            if (!scope.isGlobalThread && relativePath == workspace.clientOverviewRelativePath(clientId)
                && !allowed.resolvedFile.exists()
            ) {
                // Same lazy generation as in listDirectory, triggered only for this client's
                // overview path when the file does not exist yet.
                writeMutex.withLock { refreshClientOverviewInternal(clientId) }
            }
        }
        val file = allowed.resolvedFile
        if (!file.exists()) return@withContext KbReadResult.Error("文件不存在：$relativePath")
        // 显式校验读取对象是文件：目录须走 kb_list_dir。
        if (!file.isFile) {
            return@withContext KbReadResult.Error("路径 '$relativePath' 是目录而非文件，请使用 kb_list_dir 查看")
        }
        // Text detection uses only the file name through KbIndexer.isTextFile; for other files the
        // error reports the size instead of the content.
        if (!KbIndexer.isTextFile(file.name)) {
            return@withContext KbReadResult.Error(
                "文件 '$relativePath' 为二进制或非纯文本文件（大小 ${file.length()} 字节），无法按文本直接读取。"
            )
        }
        val startAt = startLine.coerceAtLeast(1)
        // Clamping examples: startLine 0 becomes 1; maxLines 1000 becomes 400, and -5 becomes 1.
        val maxAt = maxLines.coerceIn(1, MAX_READ_LINES_LIMIT)
        // The whole file is read into memory, and the line window is applied afterwards.
        val content = file.readText(Charsets.UTF_8).replace("\r\n", "\n")
        val allLines = content.lines()
        val totalLines = allLines.size
        // Starting past the end fails only when there are lines; for example, totalLines 10 with
        // startLine 11 is an error.
        if (startAt > totalLines && totalLines > 0) {
            return@withContext KbReadResult.Error("起始行 $startAt 超出文件总行数 $totalLines")
        }
        val fromIndex = (startAt - 1).coerceAtMost(totalLines)
        val toIndex = (fromIndex + maxAt).coerceAtMost(totalLines)
        val slice = allLines.subList(fromIndex, toIndex).joinToString("\n")
        val capped = capByCharBudget(slice)
        // 行未读完或字符预算已截断时，都标记为还有更多内容。
        val hasMore = toIndex < totalLines || capped.wasTrimmed
        KbReadResult.Success(
            relativePath = relativePath,
            content = capped.text,
            totalLines = totalLines,
            returnedStartLine = if (totalLines == 0) 0 else startAt,
            returnedEndLine = if (totalLines == 0) 0 else if (!capped.wasTrimmed) toIndex
                else (startAt + slice.take(MAX_READ_CHARS).count { it == '\n' } - 1).coerceAtLeast(startAt),
            truncated = hasMore,
        )
    }

    /**
     * 写入指定文件内容并更新索引状态。
     *
     * @param rawPath 输入路径，可为相对路径或符合 KB 规则的路径字符串
     * @param content 要写入的完整文件内容
     * @param scope 当前调用作用域，用于权限校验与写入路径判断
     * @param confirmedByUser 是否已由用户确认写入，交给 PathPolicy 授权判定
     * @return 写入成功时返回包含相对路径、标题和 sha256 的 Success，需确认时返回 NeedsConfirmation，失败时返回 Denied
     */
    suspend fun writeFile(
        rawPath: String,
        content: String,
        scope: PathPolicy.AccessScope,
        confirmedByUser: Boolean = false,
    ): KbWriteResult = withContext(dispatchers.io) {
        workspace.ensureInitialized()
        // 写入一律走统一硬门控（PathPolicy）；需确认的写入经 pending 槽由用户确认后再调用此处。
        val allowed = when (val r = PathPolicy.authorize(
            workspace.rootDir, rawPath, PathPolicy.Operation.WRITE, scope, confirmedByUser, false,
        )) {
            is PathPolicy.Result.Denied -> return@withContext KbWriteResult.Denied(r.reason)
            is PathPolicy.Result.NeedsConfirmation ->
                return@withContext KbWriteResult.NeedsConfirmation(r.normalizedRelativePath, r.reason)
            is PathPolicy.Result.Allowed -> r
        }
        // Authorization runs outside the lock. Directory creation, the atomic write and indexing
        // run inside it, so two writers never interleave file and index updates, and writes are
        // serialized with workspace commits.
        writeMutex.withLock {
            val relativePath = allowed.normalizedRelativePath
            allowed.ownerClientId?.let { workspace.ensureClientDirectory(it) }
            val bytes = content.toByteArray(Charsets.UTF_8)
            // The hash is taken from the exact UTF-8 bytes written, so the indexed sha256 matches
            // the file on disk.
            val hash = KbIndexer.sha256Hex(bytes)
            atomicWriter.writeBytes(allowed.resolvedFile, bytes)
            // If indexing throws, the file has already been replaced on disk, and the exception
            // leaves this method.
            val indexed = indexer.indexTextFile(relativePath, content, hash, clock.nowMillis())
            KbWriteResult.Success(indexed.relativePath, indexed.title, indexed.sha256)
        }
    }

    /**
     * 在知识库中检索关键字并返回匹配结果列表。
     *
     * @param query 搜索关键字
     * @param limit 返回结果数量上限，<1 或 >20 会被修正为合法范围
     * @param pathPrefix 可选路径前缀，仅返回该前缀下的结果
     * @return 搜索成功时返回命中列表，作用域无效、查询为空或路径非法时返回 Error，无结果时返回空列表
     */
    suspend fun search(
        query: String,
        scope: PathPolicy.AccessScope,
        limit: Int = DEFAULT_SEARCH_LIMIT,
        pathPrefix: String? = null,
    ): KbSearchResult = withContext(dispatchers.io) {
        // An invalid scope is rejected before the query or the path prefix is looked at.
        if (!scope.isValid()) return@withContext KbSearchResult.Error("安全策略拒绝：对话作用域无效")
        val trimmed = query.trim()
        if (trimmed.isEmpty()) return@withContext KbSearchResult.Error("检索关键词不能为空")
        // path 参数同样走统一路径授权，避免以检索穿透隔离边界
        val normalizedPrefix = if (pathPrefix.isNullOrBlank()) {
            ""
        } else {
            // The prefix is authorized as a LIST operation, so a search cannot reach a directory
            // that listing would refuse.
            when (val r = PathPolicy.authorize(workspace.rootDir, pathPrefix, PathPolicy.Operation.LIST, scope)) {
                is PathPolicy.Result.Allowed -> r.normalizedRelativePath
                is PathPolicy.Result.Denied -> return@withContext KbSearchResult.Error(r.reason)
                is PathPolicy.Result.NeedsConfirmation -> return@withContext KbSearchResult.Error(r.reason)
            }
        }
        // If the tokenizer builds no match query, the result is an empty success rather than an
        // error.
        val ftsQuery = tokenizer.buildMatchQuery(trimmed)
            ?: return@withContext KbSearchResult.Success(trimmed, emptyList())
        // The fetch asks for max(safeLimit*4, 40) candidates: limit 8 fetches 40 and limit 20
        // fetches 80. Filtering by permission and prefix can leave fewer than safeLimit hits.
        val safeLimit = limit.coerceIn(1, MAX_SEARCH_LIMIT)
        // 多取候选，再按读取权限与路径前缀在内存中裁剪
        val rows = indexStore.searchChunks(
            ftsQuery,
            scope.clientId,
            scope.isGlobalThread,
            (safeLimit * 4).coerceAtLeast(40),
        ).asSequence()
            .filter { PathPolicy.canReadRelativePath(it.file.relativePath, scope) }
            .filter {
                // The path must equal the prefix or continue after a slash, so prefix "a/b"
                // matches "a/b/x" but not "a/bc".
                if (normalizedPrefix.isEmpty()) true
                else it.file.relativePath == normalizedPrefix ||
                    it.file.relativePath.startsWith("$normalizedPrefix/")
            }
            .take(safeLimit)
            .map {
                // The snippet is the first MAX_SNIPPET_CHARS characters of the matched chunk, with
                // no attempt to centre it on the hit.
                KbSearchHit(
                    relativePath = it.file.relativePath,
                    title = it.file.title,
                    chunkOrd = it.chunk.ord,
                    snippet = it.chunk.text.take(MAX_SNIPPET_CHARS),
                )
            }
            .toList()
        KbSearchResult.Success(trimmed, rows)
    }

    /** 在写锁内重新生成客户概览页并更新索引。 */
    suspend fun refreshClientOverview(clientId: Long): Workspace.GeneratedOverview? = withContext(dispatchers.io) {
        // Public wrapper that takes writeMutex itself; callers of refreshClientOverviewInternal
        // must already hold the lock.
        writeMutex.withLock { refreshClientOverviewInternal(clientId) }
    }

    /**
     * Delegates directly to the indexer without taking writeMutex.
     */
    suspend fun reconcileIndex(): KbReconcileStats = indexer.reconcileWithDisk()

    /**
     * Returns null, writing and indexing nothing, when any DAO is missing or the workspace
     * generates no overview.
     */
    private suspend fun refreshClientOverviewInternal(clientId: Long): Workspace.GeneratedOverview? {
        val clientDao = clientDao ?: return null
        val factDao = clientFactDao ?: return null
        val memoryDao = memoryDao ?: return null
        val overview = workspace.generateClientOverviewFile(clientId, clientDao, factDao, memoryDao) ?: return null
        // 索引时间戳取概览页自身的 updatedAt。
        val hash = KbIndexer.sha256Hex(overview.markdown.toByteArray(Charsets.UTF_8))
        indexer.indexTextFile(overview.relativePath, overview.markdown, hash, overview.updatedAt)
        return overview
    }

    /**
     * 文件内容按字符预算硬截断。截断时追加提示并标记 `wasTrimmed = true`，
     * 调用方据此得知后面还有内容，可继续分页读取。
     */
    private fun capByCharBudget(raw: String): CharCappedText {
        // A slice of exactly 8000 characters is returned as is. One of 8001 keeps the first 8000
        // and gets the notice appended, so the returned text can be longer than the budget.
        if (raw.length <= MAX_READ_CHARS) return CharCappedText(raw, wasTrimmed = false)
        val truncated = raw.substring(0, MAX_READ_CHARS) +
            "\n...(内容过长已截断，请指定 start_line 继续分页读取)"
        return CharCappedText(truncated, wasTrimmed = true)
    }

    private data class CharCappedText(val text: String, val wasTrimmed: Boolean)

    /**
     * Defaults and caps used by readFile, search and capByCharBudget; readFile limits both lines
     * and characters, whichever is reached first.
     */
    companion object {
        const val DEFAULT_READ_MAX_LINES = 150
        const val DEFAULT_SEARCH_LIMIT = 8
        const val MAX_READ_CHARS = 8000
        const val MAX_READ_LINES_LIMIT = 400
        const val MAX_SEARCH_LIMIT = 20
        const val MAX_SNIPPET_CHARS = 280
    }
}
