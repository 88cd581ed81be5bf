/*
 * Exercises the knowledge-base workspace end to end through the real Koin graph: files are written
 * either straight to disk or through the kb tools, then read back via KbRepository's index and the
 * list, read, search and write tools. Each test starts a fresh Koin in setUp and stops it in
 * tearDown, so components are looked up lazily through getters rather than captured at
 * construction. Two ToolContexts drive the access rules: one bound to client 7 and one global
 * thread. The shared-write tests follow a write from request, through the repository's
 * pendingSharedWrite, to approval or refusal by resolveSharedWrite.
 */
package com.quatadex.agent.kb

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.quatadex.agent.app.di.coreModule
import com.quatadex.agent.app.di.dataModule
import com.quatadex.agent.app.di.kbModule
import com.quatadex.agent.app.di.toolsModule
import com.quatadex.agent.tools.ToolContext
import com.quatadex.agent.tools.ToolResult
import com.quatadex.agent.tools.builtin.KbListDirTool
import com.quatadex.agent.tools.builtin.KbReadFileTool
import com.quatadex.agent.tools.builtin.KbSearchTool
import com.quatadex.agent.tools.builtin.KbWriteFileTool
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Jobs 1 and 2 (and the shared-write confirmation) through kbModule's Workspace and KbRepository and toolsModule's kb tools. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class KbJobsTest {
    /**
     * A getter rather than a stored value: the test instance is built before setUp calls
     * startKoin, so resolving at construction would find no Koin context.
     */
    private val workspace get() = GlobalContext.get().get<Workspace>()
    private val repository get() = GlobalContext.get().get<KbRepository>()
    /**
     * Re-reads the index store on every access and keys rows by relative path, so each use
     * reflects the most recent reconcile or write.
     */
    private val indexed get() = runBlocking { GlobalContext.get().get<KbIndexStore>().listAllFiles() }.associateBy { it.relativePath }

    private inline fun <reified T : Any> tool(): T = GlobalContext.get().get()

    /**
     * clientId 7 makes 01_客户档案/7/ this context's own client folder; the paths in the tests below
     * are judged against that number.
     */
    private val client = ToolContext(threadId = 2, clientId = 7, isGlobalThread = false, turnMessageId = 1)
    private val global = ToolContext(threadId = 1, clientId = null, isGlobalThread = true, turnMessageId = 1)

    @Before
    fun setUp() {
        startKoin {
            androidContext(ApplicationProvider.getApplicationContext())
            modules(coreModule, dataModule, kbModule, toolsModule)
        }
    }

    @After
    fun tearDown() = stopKoin()

    /**
     * Every value is turned into a string primitive with toString, so numbers and text reach the
     * tools in the same form.
     */
    private fun args(vararg pairs: Pair<String, Any>) = JsonObject(pairs.associate { (k, v) -> k to JsonPrimitive(v.toString()) })

    @Test
    fun workspaceStartsWithPresetFoldersAndReconcileFollowsTheDisk() = runBlocking {
        val root = workspace.ensureInitialized()
        // Right after ensureInitialized, the root holds exactly the preset folders and nothing
        // else.
        assertEquals(PathPolicy.PRESET_DIRS.toSet(), root.list()!!.toSet())

        // These files are written straight to disk, bypassing the tools, so only reconcileIndex
        // can bring them into the index.
        val note = File(root, "03_装修知识与工艺/防水规范.md").apply { writeText("# 防水规范\n\n卫生间墙面防水高度一米八。") }
        val old = File(root, "04_报价与方案参考/旧报价.txt").apply { writeText("旧报价") }
        assertEquals(KbReconcileStats(indexedOrUpdated = 2, deleted = 0, unchanged = 0), repository.reconcileIndex())
        // The title is taken from the leading "# " heading, not from the file name.
        assertEquals("防水规范", indexed.getValue("03_装修知识与工艺/防水规范.md").title)
        val firstHash = indexed.getValue("03_装修知识与工艺/防水规范.md").sha256

        note.writeText("# 防水规范\n\n淋浴区墙面防水高度两米。")
        old.delete()
        // The edit counts as one update and the removed file as one deletion; the index row is
        // replaced with the new content's hash.
        assertEquals(KbReconcileStats(indexedOrUpdated = 1, deleted = 1, unchanged = 0), repository.reconcileIndex())
        assertEquals(setOf("03_装修知识与工艺/防水规范.md"), indexed.keys)
        assertEquals(KbIndexer.sha256Hex(note.readBytes()), indexed.getValue("03_装修知识与工艺/防水规范.md").sha256)
        assertFalse(firstHash == indexed.getValue("03_装修知识与工艺/防水规范.md").sha256)
        // A third pass with nothing changed on disk reports the one remaining file as unchanged.
        assertEquals(KbReconcileStats(0, 0, 1), repository.reconcileIndex())
    }

    @Test
    fun kbToolsReadAndWriteInsideTheClientFolderAndRefuseOutsideIt() = runBlocking {
        val write = tool<KbWriteFileTool>()
        val written = write.execute(args("path" to "01_客户档案/7/沟通记录/首次沟通.md", "content" to "# 首次沟通\n\n客户想要浅灰色墙面。"), client)
        // The tool's text is used as the assertion message, so a failure shows why the write was
        // refused.
        assertFalse(written.contentForModel, written.isError)

        val listed = tool<KbListDirTool>().execute(args("path" to "01_客户档案/7"), client)
        // The listing also shows 参考图/, a folder this test never writes, alongside the one it
        // created.
        assertTrue(listed.contentForModel, listed.contentForModel.contains("01_客户档案/7/沟通记录/") && listed.contentForModel.contains("01_客户档案/7/参考图/"))
        val read = tool<KbReadFileTool>().execute(args("path" to "01_客户档案/7/沟通记录/首次沟通.md"), client)
        assertTrue(read.contentForModel, read.contentForModel.endsWith("客户想要浅灰色墙面。"))
        val long = "墙".repeat(5000)
        write.execute(args("path" to "01_客户档案/7/沟通记录/长.md", "content" to "$long\n$long\n$long"), client)
        val capped = tool<KbReadFileTool>().execute(args("path" to "01_客户档案/7/沟通记录/长.md"), client)
        assertTrue(capped.contentForModel, capped.contentForModel.contains("（第 1–1 / 共 3 行"))
        val found = tool<KbSearchTool>().execute(args("query" to "浅灰色"), client)
        // The search hit shows the matching path followed by the file's title.
        assertTrue(found.contentForModel, found.contentForModel.contains("[01_客户档案/7/沟通记录/首次沟通.md]（首次沟通"))

        // The path would resolve into client 8's folder. It is refused for containing '..' before
        // any client check is made.
        val escape = tool<KbReadFileTool>().execute(args("path" to "01_客户档案/7/../8/a.md"), client)
        assertEquals(true to "安全策略拒绝：非法路径 '01_客户档案/7/../8/a.md'（不允许绝对路径、'..' 或控制字符）", escape.isError to escape.contentForModel)
        val other = write.execute(args("path" to "01_客户档案/8/沟通记录/a.md", "content" to "x"), client)
        // Writing into another client's folder is refused, and the message names the caller's own
        // folder.
        assertEquals(true to "安全策略拒绝：当前客户窗口只能写入本客户目录 '01_客户档案/7/'", other.isError to other.contentForModel)
        val otherList = tool<KbListDirTool>().execute(args("path" to "01_客户档案/8"), client)
        // Listing another client's folder is refused as well, not only reading or writing in it.
        assertEquals("安全策略拒绝：当前客户窗口无权查看其他客户目录", otherList.contentForModel)
    }

    @Test
    fun sharedWriteFromTheGlobalThreadWaitsForTheUser() = runBlocking {
        val path = "03_装修知识与工艺/瓷砖工艺.md"
        val file = File(workspace.ensureInitialized(), path)
        val write = tool<KbWriteFileTool>()
        // A global-thread write to a shared folder is not carried out. It returns an error and
        // leaves a request in pendingSharedWrite for the user to decide.
        assertTrue(write.execute(args("path" to path, "content" to "# 瓷砖工艺\n\n留缝两毫米。"), global).isError)
        val denied = repository.pendingSharedWrite.value!!
        // Declining removes the request without touching disk or index.
        assertEquals(KbWriteResult.Denied("已取消写入"), repository.resolveSharedWrite(denied.id, global.threadId, approve = false))
        assertFalse(file.exists())
        assertTrue(path !in indexed)

        write.execute(args("path" to path, "content" to "# 瓷砖工艺\n\n留缝两毫米。"), global)
        val pending = repository.pendingSharedWrite.value!!
        // A request resolved with a thread id other than the one that asked is rejected. The
        // request stays pending, which is why the next call can still approve it.
        assertEquals(KbWriteResult.Denied("请求已失效"), repository.resolveSharedWrite(pending.id, threadId = 99, approve = true))
        // Approval performs the write, indexes the file under its heading title, and returns
        // Success with the relative path.
        val approved = repository.resolveSharedWrite(pending.id, global.threadId, approve = true)
        assertEquals(path, (approved as KbWriteResult.Success).relativePath)
        assertEquals("# 瓷砖工艺\n\n留缝两毫米。", file.readText())
        assertEquals("瓷砖工艺", indexed.getValue(path).title)
        // Shared folders are searchable from a client context, so the approved file is found with
        // the client-7 context.
        assertTrue(tool<KbSearchTool>().execute(args("query" to "留缝"), client).contentForModel.contains(path))
    }

    @Test
    fun policyKeepsClientsApartProtectsTheOverviewAndHoldsOneSharedWrite() = runBlocking {
        val read = tool<KbReadFileTool>()
        val write = tool<KbWriteFileTool>()
        fun text(r: ToolResult) = r.contentForModel
        assertEquals(
            "安全策略拒绝：全局窗口无权访问客户档案，请切换到对应客户窗口",
            text(read.execute(args("path" to "01_客户档案/7/沟通记录/a.md"), global)),
        )
        // The overview file in a client folder is refused even within the caller's own client
        // folder.
        assertEquals(
            "安全策略拒绝：档案概览.md 由数据库自动生成，不可直接覆写",
            text(write.execute(args("path" to "01_客户档案/7/档案概览.md", "content" to "x"), client)),
        )
        // The inbox folder is refused for writes even from the global thread.
        assertEquals("安全策略拒绝：目录 '05_待归类收件箱' 不允许写入", text(write.execute(args("path" to "05_待归类收件箱/a.md", "content" to "x"), global)))
        // With no path argument, the client listing shows the workspace root with four folders.
        assertEquals(
            "目录 workspace/ 共 4 项：\n01_客户档案/\n02_沟通话术/\n03_装修知识与工艺/\n04_报价与方案参考/",
            text(tool<KbListDirTool>().execute(JsonObject(emptyMap()), client)),
        )

        // This first shared write stays pending because nothing resolves it.
        write.execute(args("path" to "02_沟通话术/砍价.md", "content" to "a"), global)
        assertEquals(
            "上一份共享写入仍待用户处理，本次内容未写入",
            text(write.execute(args("path" to "03_装修知识与工艺/b.md", "content" to "b"), global)),
        )
        // While a request is pending, a second shared write is turned away and the pending request
        // still points at the first path.
        assertEquals("02_沟通话术/砍价.md", repository.pendingSharedWrite.value!!.relativePath)
    }
}
