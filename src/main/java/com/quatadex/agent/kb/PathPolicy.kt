/*
 * Decides whether a workspace-relative path may be listed, read or written from a conversation
 * scope that is either the global thread or one client's thread. authorize runs a fixed pipeline:
 * validate the scope, split the raw path into safe segments, resolve those segments step by step
 * under the real workspace root, rebuild segments from the real path, then apply the per-operation
 * rules to the raw segments and, if they differ, to the real ones as well. The outcome is Allowed
 * (normalized path, file, top directory, category code, owner client), Denied with a message, or
 * NeedsConfirmation. NeedsConfirmation is returned for global writes to shared directories until
 * the caller repeats the call with confirmedByUser. canReadRelativePath and
 * accessibleTopDirsForRead apply the same read rules without touching the filesystem.
 */
package com.quatadex.agent.kb

import com.quatadex.agent.tools.ToolContext
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/**
 * 本地知识库路径安全策略。
 *
 * 仅允许访问预置 5 大目录，禁止任意路径穿透，并按客户会话隔离读写权限。
 */
object PathPolicy {

    // ============================================================
    // 常量：预置目录名
    // ============================================================

    const val DIR_CLIENT_PROFILES = "01_客户档案"
    /**
     * The text before '_' becomes categoryCode in Allowed results, so a path under DIR_QUOTES_REFS
     * gets categoryCode "04".
     */
    const val DIR_QUOTES_REFS = "04_报价与方案参考"

    const val DIR_KNOWLEDGE = "03_装修知识与工艺"
    const val DIR_SCRIPTS = "02_沟通话术"
    const val DIR_INBOX = "05_待归类收件箱"
    const val OVERVIEW_FILE_NAME = "档案概览.md"

    /**
     * This is the whitelist for the first path segment in evaluateScopePolicy; any other top-level
     * name is denied for every operation.
     */
    val PRESET_DIRS: List<String> = listOf(
        DIR_CLIENT_PROFILES,
        DIR_SCRIPTS,
        DIR_KNOWLEDGE,
        DIR_QUOTES_REFS,
        DIR_INBOX,
    )

    /**
     * 客户文件夹内的标准子目录。
     */
    val CLIENT_SUBDIRS: List<String> = listOf(
        "沟通记录",
        "参考图",
        "报价记录"
    )

    /** 跨会话共享可读目录（客户窗口跨会话可见，但无写权限）。 */
    val SHARED_READABLE_DIRS: Set<String> = setOf(DIR_SCRIPTS, DIR_KNOWLEDGE, DIR_QUOTES_REFS)

    /** 全局可读目录（无隔离限制）。 */
    val GLOBAL_READABLE_DIRS: Set<String> = setOf(
        DIR_SCRIPTS,
        DIR_KNOWLEDGE,
        DIR_QUOTES_REFS,
        DIR_INBOX
    )

    /** 可跨会话写入的共享目录（仅全局窗口 + 用户确认后开放）。 */
    val SHARED_WRITABLE_DIRS: Set<String> = setOf(DIR_SCRIPTS, DIR_KNOWLEDGE, DIR_QUOTES_REFS)

    // ============================================================
    // 操作类型 & 结果密封类
    // ============================================================

    enum class Operation {
        // Only LIST accepts an empty path, meaning the workspace root; READ and WRITE need at
        // least a top directory plus one more segment.
        LIST,   // 列目录
        READ,   // 读文件内容
        WRITE   // 写文件
    }

    /**
     * 路径校验所依据的会话作用域。
     */
    data class AccessScope(
        /** 客户端会话绑定的 clientId（全局线程时传 null）。 */
        val clientId: Long?,
        /** 是否为全局对话线程。 */
        val isGlobalThread: Boolean
    ) {
        /**
         * Exactly one mode must hold: global with a null clientId, or non-global with a positive
         * clientId. For example (null, true) and (42, false) are valid, while (5, true) and (0,
         * false) are not. The clientId!! calls in the evaluators depend on this check running
         * first.
         */
        fun isValid(): Boolean {
            if (isGlobalThread && clientId != null) return false
            if (!isGlobalThread && (clientId == null || clientId <= 0)) return false
            return true
        }
        
        companion object {
            /**
             * Fields are copied as they are; an inconsistent context only fails later, when
             * isValid is checked.
             */
            fun fromToolContext(ctx: ToolContext): AccessScope {
                return AccessScope(clientId = ctx.clientId, isGlobalThread = ctx.isGlobalThread)
            }
        }
    }

    sealed interface Result {
        data class Allowed(
            val normalizedRelativePath: String,
            val resolvedFile: File,
            val topDir: String?,
            val categoryCode: String?,
            val ownerClientId: Long?
        ) : Result

        data class Denied(val reason: String) : Result

        /**
         * 跨会话写入共享目录时需要用户确认。
         */
        data class NeedsConfirmation(
            val normalizedRelativePath: String,
            val reason: String
        ) : Result
    }

    // ============================================================
    // 统一策略校验引擎
    // ============================================================

    /**
     * 统一入口校验：路径穿越拦截、符号链接拦截、工作区越界校验与会话作用域权限校验。
     */
    fun authorize(
        workspaceRoot: File,
        rawPath: String,
        operation: Operation,
        scope: AccessScope,
        confirmedByUser: Boolean = false,
        allowDerivedOverviewWrite: Boolean = false
    ): Result {
        // Checked before anything else, so later code can treat a non-global scope as having a
        // non-null clientId.
        if (!scope.isValid()) {
            return Result.Denied("安全策略拒绝：对话作用域无效（clientId=${scope.clientId}, isGlobal=${scope.isGlobalThread}")
        }

        // 1. 提取字符串切片
        val rawSegments = this.parseSafeRelativeSegments(rawPath, operation) ?: return Result.Denied("安全策略拒绝：非法路径 '$rawPath'（不允许绝对路径、'..' 或控制字符）")

        // 2. 解析文件系统真实规范化路径
        val realRoot: Path = try {
            // Canonicalizing and then taking the real path puts the root into the same
            // symlink-free form that resolveAndCheckWithinRoot produces, so its startsWith
            // comparisons line up. A root that does not exist falls back to a normalized absolute
            // path.
            val canonicalRoot = workspaceRoot.canonicalFile
            if (canonicalRoot.exists()) canonicalRoot.toPath().toRealPath()
            else canonicalRoot.toPath().toAbsolutePath().normalize()
        } catch (e: IOException) {
            // An IOException from either resolution step becomes a denial, carrying the exception
            // message when there is one.
            return Result.Denied(e.message ?: "安全策略拒绝：无法解析工作区根目录")
        }

        // 3. 逐段解析路径并验证未越出工作区
        val targetRealPath = this.resolveAndCheckWithinRoot(realRoot, rawSegments)
            ?: return Result.Denied("安全策略拒绝：路径越出工作区或经过符号链接")
        
        // The file may not exist yet, for example when writing a new file, because only existing
        // components are converted to real paths.
        val targetFile = targetRealPath.toFile()

        // 4. 将真实路径反算为相对段列表
        val extractedSegments = this.extractRelativeSegments(realRoot, targetRealPath)
            ?: return Result.Denied("安全策略拒绝：路径规范化后超出工作区范围")

        // 5. 基于预置目录名和动作种类的安全策略核验
        val initialPolicy = this.evaluateScopePolicy(rawSegments, targetFile, operation, scope, confirmedByUser, allowDerivedOverviewWrite)

        // Only an Allowed result is rechecked; Denied and NeedsConfirmation are returned
        // unchanged. When toRealPath reports different names than the caller typed, the real
        // segments must also pass, otherwise the request is denied. On success, the result built
        // from the raw segments is returned.
        if (initialPolicy is Result.Allowed) {
            // 真实段与原始段不一致时，按真实段再次校验
            if (extractedSegments != rawSegments) {
                val secondaryPolicy = this.evaluateScopePolicy(extractedSegments, targetFile, operation, scope, confirmedByUser, allowDerivedOverviewWrite)
                if (secondaryPolicy !is Result.Allowed) {
                    return Result.Denied("安全策略拒绝：符号链接真实目标超出当前会话权限范围")
                }
            }
            return initialPolicy
        }
        return initialPolicy
    }

    /**
     * 读权限预检：仅按路径段判断，不访问文件系统。
     */
    fun canReadRelativePath(relativePath: String, scope: AccessScope): Boolean {
        // Unlike authorize, this skips the whitelist and the file-name requirement. A bare shared
        // top directory such as DIR_SCRIPTS therefore returns true, while unknown directories
        // still fail inside evaluateReadSegments.
        if (!scope.isValid()) return false
        val segments = parseSafeRelativeSegments(relativePath, Operation.READ) ?: return false
        return evaluateReadSegments(segments, scope) is SegmentPolicy.Ok
    }

    /** 当前作用域可读的顶级目录。 */
    fun accessibleTopDirsForRead(scope: AccessScope): List<String> {
        // Global threads get GLOBAL_READABLE_DIRS, including the inbox. Client threads get their
        // profiles plus the shared directories, but not the inbox.
        if (!scope.isValid()) return emptyList()
        return if (scope.isGlobalThread) {
            listOf(DIR_SCRIPTS, DIR_KNOWLEDGE, DIR_QUOTES_REFS, DIR_INBOX)
        } else {
            listOf(DIR_CLIENT_PROFILES, DIR_SCRIPTS, DIR_KNOWLEDGE, DIR_QUOTES_REFS)
        }
    }

    /** 顶级目录名中 '_' 之前的分类编码（无 '_' 时返回原名）。 */
    fun categoryCodeForTopDir(topDir: String): String = topDir.substringBefore('_', topDir)

    /** 从相对路径推断客户档案目录下的归属 clientId。 */
    fun ownerClientIdForRelativePath(relativePath: String): Long? {
        // The path is split on '/' only and is not otherwise validated. "01_客户档案/42/沟通记录/a.md"
        // yields 42, while "01_客户档案/abc" or a single segment yields null.
        val segments = relativePath.trim().split('/').filter { it.isNotEmpty() }
        if (segments.size < 2 || segments[0] != DIR_CLIENT_PROFILES) return null
        return segments[1].toLongOrNull()
    }

    // ============================================================
    // 内部私有工具
    // ============================================================

    private sealed interface SegmentPolicy {
        /**
         * These are internal verdicts from the per-operation evaluators; evaluateScopePolicy maps
         * each one to the matching public Result.
         */
        data class Ok(val ownerClientId: Long?) : SegmentPolicy
        data class Deny(val reason: String) : SegmentPolicy
        data class Confirm(val reason: String) : SegmentPolicy
    }

    /**
     * 解析相对路径段：拒绝绝对路径、盘符、.. 与控制字符。
     */
    private fun parseSafeRelativeSegments(
        rawPath: String,
        operation: Operation
    ): List<String>? {
        // A NUL anywhere in the raw string, even in leading or trailing whitespace, rejects the
        // path before trimming.
        if (rawPath.indexOf('\u0000') >= 0) return null
        val trimmed = rawPath.trim()
        if (trimmed.isEmpty() || trimmed == ".") {
            return if (operation == Operation.LIST) emptyList() else null
        }
        // Rejects anything rooted: a leading '/', '\', or '~', or a drive prefix such as "C:" (any
        // letter followed by ':').
        if (trimmed.startsWith("/") || trimmed.startsWith("\\") || trimmed.startsWith("~") ||
            (trimmed.length >= 2 && trimmed[0].isLetter() && trimmed[1] == ':')
        ) {
            return null
        }

        // Both separators are accepted, so "a\b" and "a/b" give the same segments. Empty and "."
        // segments are dropped, so "a//./b" becomes [a, b]. A ".." anywhere rejects the whole path
        // instead of being collapsed.
        val segments = trimmed.split('/', '\\')
        val cleaned = ArrayList<String>(segments.size)
        for (segment in segments) {
            if (segment.isEmpty() || segment == ".") continue
            if (segment == "..") return null
            // 拒绝控制字符
            for (ch in segment) {
                if (ch < ' ') return null
            }
            cleaned += segment
        }
        // Input made only of separators and dots, such as "./", is treated the same as an empty
        // path.
        if (cleaned.isEmpty()) {
            return if (operation == Operation.LIST) emptyList() else null
        }
        return cleaned
    }

    /**
     * 逐段解析路径，拒绝符号链接，确保每一步的真实路径都位于 realRoot 之内。
     */
    private fun resolveAndCheckWithinRoot(
        realRoot: Path,
        segments: List<String>
    ): Path? {
        // Path.startsWith compares whole name components, so a sibling like "root2" does not count
        // as inside "root". A component that is itself a symbolic link is refused even if it
        // points inside the root.
        var current = realRoot
        for (segment in segments) {
            current = current.resolve(segment).normalize()
            if (!current.startsWith(realRoot)) return null
            // symlink 防护
            if (Files.isSymbolicLink(current)) return null
            // Existing components are replaced by their real path and checked against the root
            // again. Missing components stay lexical, so later segments resolve beneath a path
            // that does not exist yet.
            if (Files.exists(current)) {
                current = try {
                    current.toRealPath()
                } catch (_: IOException) {
                    return null
                }
                if (!current.startsWith(realRoot)) return null
            }
        }
        return current
    }

    /**
     * Rebuilds the segment list from the resolved path so the policy can be checked against what
     * the filesystem actually reports.
     */
    private fun extractRelativeSegments(
        realRoot: Path,
        targetPath: Path
    ): List<String>? {
        // An exact match means the workspace root itself, which only LIST can use.
        if (realRoot == targetPath) return emptyList()
        if (!targetPath.startsWith(realRoot)) return null
        val relative = realRoot.relativize(targetPath)
        val rawSegments = (0 until relative.nameCount).map { relative.getName(it).toString() }
        return rawSegments.filter { it.isNotEmpty() && it != "." }
    }

    private fun evaluateScopePolicy(
        segments: List<String>,
        resolvedFile: File,
        operation: Operation,
        scope: AccessScope,
        confirmedByUser: Boolean,
        allowDerivedOverviewWrite: Boolean
    ): Result {
        // Segments are always joined with '/', whatever the platform separator is, so
        // normalizedRelativePath has one form.
        val normalizedPath = segments.joinToString("/")
        if (segments.isEmpty()) {
            return if (operation == Operation.LIST) {
                Result.Allowed(
                    normalizedRelativePath = "",
                    resolvedFile = resolvedFile,
                    topDir = null,
                    categoryCode = null,
                    ownerClientId = null
                )
            } else {
                Result.Denied("安全策略拒绝：读写操作必须指定具体文件路径")
            }
        }

        val topDir = segments[0]
        if (topDir !in PRESET_DIRS) {
            return Result.Denied("安全策略拒绝：不允许访问预置 5 大目录之外的目录 '$topDir'")
        }

        // Only the segment count is checked here; whether resolvedFile is a directory is not
        // tested.
        if ((operation == Operation.READ || operation == Operation.WRITE) && segments.size < 2) {
            return Result.Denied("安全策略拒绝：'$normalizedPath' 是目录而非具体文件路径")
        }

        val evaluated = when (operation) {
            Operation.LIST -> evaluateListSegments(segments, scope)
            Operation.READ -> evaluateReadSegments(segments, scope)
            Operation.WRITE -> evaluateWriteSegments(segments, scope, confirmedByUser, allowDerivedOverviewWrite)
        }

        return when (evaluated) {
            is SegmentPolicy.Ok -> {
                Result.Allowed(
                    normalizedRelativePath = normalizedPath,
                    resolvedFile = resolvedFile,
                    topDir = topDir,
                    categoryCode = categoryCodeForTopDir(topDir),
                    ownerClientId = evaluated.ownerClientId
                )
            }
            is SegmentPolicy.Confirm -> Result.NeedsConfirmation(
                normalizedRelativePath = normalizedPath,
                reason = evaluated.reason
            )
            is SegmentPolicy.Deny -> Result.Denied(evaluated.reason)
        }
    }

    private fun evaluateListSegments(
        segments: List<String>,
        scope: AccessScope
    ): SegmentPolicy {
        val topDir = segments[0]

        // GLOBAL_READABLE_DIRS leaves out client profiles, so the global thread cannot browse any
        // client's folder.
        if (scope.isGlobalThread) {
            if (topDir !in GLOBAL_READABLE_DIRS) {
                return SegmentPolicy.Deny("安全策略拒绝：全局窗口无权访问客户档案，请切换到对应客户窗口")
            }
            return SegmentPolicy.Ok(null)
        }

        val clientId = scope.clientId!!

        // 客户线程可浏览共享区
        if (topDir in SHARED_READABLE_DIRS) {
            return SegmentPolicy.Ok(null)
        }

        // With clientId 42, listing "01_客户档案" or "01_客户档案/42/参考图" is allowed, but "01_客户档案/7" is
        // denied. The match is exact string equality, so "042" is also denied.
        if (topDir == DIR_CLIENT_PROFILES) {
            if (segments.size == 1) {
                return SegmentPolicy.Ok(ownerClientId = clientId)
            }
            val folderUid = segments[1]
            if (folderUid != clientId.toString()) {
                return SegmentPolicy.Deny("安全策略拒绝：当前客户窗口无权查看其他客户目录")
            }
            return SegmentPolicy.Ok(ownerClientId = clientId)
        }

        return SegmentPolicy.Deny("安全策略拒绝：当前客户窗口无权访问目录 '$topDir'")
    }

    private fun evaluateReadSegments(
        segments: List<String>,
        scope: AccessScope
    ): SegmentPolicy {
        val topDir = segments[0]

        if (scope.isGlobalThread) {
            if (topDir !in GLOBAL_READABLE_DIRS) {
                return SegmentPolicy.Deny("安全策略拒绝：全局窗口无权访问客户档案，请切换到对应客户窗口")
            }
            return SegmentPolicy.Ok(null)
        }

        val clientId = scope.clientId!!

        // 共享区客户线程也可以 Read
        if (topDir in SHARED_READABLE_DIRS) {
            return SegmentPolicy.Ok(null)
        }

        if (topDir == DIR_CLIENT_PROFILES) {
            // 拦截非本客户目录的读取
            if (segments.size < 3 || segments[1] != clientId.toString()) {
                return SegmentPolicy.Deny("安全策略拒绝：当前客户窗口无权读取其他客户或未归属的文件")
            }
            val folderUid = segments[1]
            // folderUid has just matched clientId.toString(), so this always yields the scope's
            // own clientId.
            return SegmentPolicy.Ok(ownerClientId = folderUid.toLongOrNull())
        }

        return SegmentPolicy.Deny("安全策略拒绝：当前客户窗口无权访问目录 '$topDir'")
    }

    private fun evaluateWriteSegments(
        segments: List<String>,
        scope: AccessScope,
        confirmedByUser: Boolean,
        allowDerivedOverviewWrite: Boolean
    ): SegmentPolicy {
        val topDir = segments[0]

        // Global writes to shared directories return Confirm until confirmedByUser is true. The
        // inbox and client profiles are never writable from the global thread.
        if (scope.isGlobalThread) {
            if (topDir in SHARED_WRITABLE_DIRS) {
                if (!confirmedByUser) {
                    return SegmentPolicy.Confirm("向共享目录 '$topDir' 写入文件将影响所有客户对话，请在应用内确认本次写入。")
                }
                return SegmentPolicy.Ok(null)
            }
            if (topDir == DIR_CLIENT_PROFILES) {
                return SegmentPolicy.Deny("安全策略拒绝：全局窗口不能写入客户档案，请切换到对应客户窗口")
            }
            return SegmentPolicy.Deny("安全策略拒绝：目录 '$topDir' 不允许写入")
        }

        val clientId = scope.clientId!!

        // A client thread may write only under its own folder, at a depth of at least 3.
        if (topDir == DIR_CLIENT_PROFILES) {
            if (segments.size < 3 || segments[1] != clientId.toString()) {
                return SegmentPolicy.Deny("安全策略拒绝：当前客户窗口只能写入本客户目录 '01_客户档案/$clientId/'")
            }

            // 未显式允许时，拒绝直接覆写派生的总览文件
            if (!allowDerivedOverviewWrite && segments.size == 3 && segments[2] == OVERVIEW_FILE_NAME) {
                return SegmentPolicy.Deny("安全策略拒绝：$OVERVIEW_FILE_NAME 由数据库自动生成，不可直接覆写")
            }

            return SegmentPolicy.Ok(ownerClientId = clientId)
        }

        // Shared directories and the inbox are never writable from a client thread, whether or not
        // the user has confirmed.
        return SegmentPolicy.Deny("安全策略拒绝：当前客户窗口无权写入目录 '$topDir'，请切换到全局对话确认后写入")
    }
}
