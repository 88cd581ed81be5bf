/*
 * Drives the real MemoryAdminScreen, whose ViewModel comes from uiModule, against memory written
 * through MemoryWriter. Two batches are seeded for one client: the first holds a memory and a hard
 * fact, the second holds three memories. The test picks the client scope and undoes the
 * three-memory batch as a whole. It then edits, pins and deletes the remaining memory, watching
 * its version rise, and edits the fact. Finally, undoing the newest single op must restore the
 * fact's old value while the deleted and undone memories stay inactive. The taller h1200dp screen
 * keeps more of the cards on screen at once.
 */
package com.quatadex.agent.ui.admin

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.quatadex.agent.app.di.dataModule
import com.quatadex.agent.app.di.logModule
import com.quatadex.agent.app.di.memoryModule
import com.quatadex.agent.app.di.uiModule
import com.quatadex.agent.core.CoreKoinRule
import com.quatadex.agent.data.db.dao.ClientDao
import com.quatadex.agent.data.db.dao.ClientFactDao
import com.quatadex.agent.data.db.dao.MemoryDao
import com.quatadex.agent.data.db.entity.ClientEntity
import com.quatadex.agent.memory.CommitBatchCommand
import com.quatadex.agent.memory.CreateMemoryItemCommand
import com.quatadex.agent.memory.MemoryWriter
import com.quatadex.agent.memory.UpsertClientFactCommand
import com.quatadex.agent.ui.theme.QuataDexTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 7: the real MemoryAdminScreen, its ViewModel from uiModule: scope, memory edit/pin/delete, fact edit, undo. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "h1200dp")
class MemoryAdminJobTest {
    /**
     * Koin is the outer rule in the chain below, so it is running before the screen is composed.
     */
    private val koin = CoreKoinRule(logModule, dataModule, memoryModule, uiModule)
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(koin).around(compose)

    /**
     * Every seeded memory is a user-confirmed client_profile item in the client scope. Only the
     * level and the text vary.
     */
    private fun memory(clientId: Long, level: Int, content: String) =
        CreateMemoryItemCommand(actor = "user", scope = "client", clientId = clientId, level = level, kind = "client_profile", content = content, confidence = "user_confirmed", reason = "种子")

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    // A card's buttons are off while a change is written.
    private fun click(text: String) {
        // Matches by exact text, so the wait ends only when a button with that label is on screen
        // and enabled.
        val enabled = hasText(text) and isEnabled()
        compose.waitUntil(10_000) { compose.onAllNodes(enabled).fetchSemanticsNodes().isNotEmpty() }
        // Several cards can show the same label, for example "编辑". The first enabled match is the
        // one clicked.
        compose.onAllNodes(enabled)[0].performClick()
    }

    @Test
    fun scopePickedMemoryEditedPinnedDeletedFactEditedAndAnOpAndABatchUndone() {
        val clientId = runBlocking { koin.get<ClientDao>().insert(ClientEntity(name = "张总", community = "万科城", createdAt = 1, updatedAt = 1)) }
        runBlocking {
            val writer = koin.get<MemoryWriter>()
            // The first batch: one level-1 memory and the area_living fact, 30 平米.
            writer.submit(CommitBatchCommand(commands = listOf(memory(clientId, 1, "客户喜欢北欧风"), UpsertClientFactCommand(actor = "user", clientId = clientId, factKey = "area_living", valueText = "30", unit = "平米", confidence = "user_confirmed", reason = "种子"))))
            // The second batch: three level-2 memories, which the batch undo below removes
            // together.
            writer.submit(CommitBatchCommand(commands = listOf("临时记录一", "临时记录二", "临时记录三").map { memory(clientId, 2, it) }))
        }
        compose.setContent { QuataDexTheme { MemoryAdminScreen(onBack = {}) } }
        click("张总")
        waitForText("临时记录一")
        click("变更日志")
        // The whole batch is undone, so only the first batch's memory is left, as the count of 1
        // below shows.
        click("整批撤销（3 条）")

        click("记忆（1）")
        click("编辑")
        compose.onNodeWithText("记忆内容").performTextReplacement("客户喜欢奶油风")
        click("保存")
        // Each change writes a new version: the edit gives v2 and the pin gives v3.
        waitForText("· active · v2")
        click("置顶锁定")
        waitForText("· active · v3")
        click("删除")
        waitForText("记忆（0）")

        click("硬事实（1）")
        click("编辑")
        compose.onNodeWithText("当前值").performTextReplacement("35")
        click("保存")
        // The value and its unit are shown joined, so 35 and 平米 read as 35平米.
        waitForText("35平米")
        // The newest op, the fact edit, is undone on its own.
        click("变更日志")
        click("撤销单条")
        // Polls the database until the single undo has put the fact back to 30.
        compose.waitUntil(10_000) { runBlocking { koin.get<ClientFactDao>().get(clientId, "area_living")?.valueText } == "30" }
        // No memory is still active: the batch undo and the delete were not reverted by the single
        // undo, which touched only the fact.
        assertEquals(emptyList<String>(), runBlocking { koin.get<MemoryDao>().listActiveByScope("client", clientId) }.map { it.content })
    }
}
