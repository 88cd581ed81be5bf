/*
 * Checks the two halves of client attribution. ClientAttribution turns a typed reply into a chosen
 * client, a deferral to the inbox or a refusal, and it also builds the menu text. SessionSplitter
 * groups one sender's messages into a session by a silence window, reports when that session is
 * ready for its menu, and reports when a sent menu has gone unanswered too long.
 */
package com.quatadex.agent.inbox

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SessionAttributionTest {
    /**
     * Menu numbers 1 and 2 map to these two clients. The second has an empty community, which the
     * expected prompt shows as a bare name with no parentheses.
     */
    private val options = listOf(ClientMenuOption(1, 7, "张三", "阳光小区"), ClientMenuOption(2, 9, "李四", ""))

    @Test
    fun repliesPickAClientDeferOrAreRefused() {
        // A full-width digit inside other text still selects option 2, while a name, an
        // out-of-range number, a negative number or an empty reply are all refused below.
        assertEquals(AttributionParseResult.SelectedClient(options[1]), ClientAttribution.parseNumericReply("选２号", options))
        assertEquals(AttributionParseResult.DeferToInbox, ClientAttribution.parseNumericReply(" 0 ", options))
        listOf("3", "张三", "-1", "").forEach {
            assertTrue(it, ClientAttribution.parseNumericReply(it, options) is AttributionParseResult.Invalid)
        }
        assertEquals("收到 2 条资料。归到哪位客户？回复数字：1 张三(阳光小区) 2 李四 0 先放收件箱", ClientAttribution.formatMenuPrompt(2, options))
    }

    @Test
    fun silenceWindowSplitsSessionsAndUnansweredMenusTimeOut() {
        val splitter = SessionSplitter(silenceWindowMs = 30_000, attributionTimeoutMs = 120_000)
        val first = splitter.assignSession("u1", 1_000, "c1")
        assertEquals(first.sessionId, splitter.assignSession("u1", 20_000, null).sessionId)
        // Readiness is the last message time plus the silence window: 20 000 + 30 000 = 50 000. So
        // 49 999 drains nothing and 50 000 drains the one session holding both messages.
        assertTrue(splitter.drainReadyForAttributionMenu(49_999).isEmpty())
        val ready = splitter.drainReadyForAttributionMenu(50_000).single()
        assertEquals(listOf(first.sessionId, 2, "c1"), listOf(ready.sessionId, ready.itemCount, ready.latestContextToken))
        // The menu counts as sent at 50 000 with client id 7 on it, which starts the attribution
        // timeout for this session.
        splitter.markMenuSent(ready, 50_000, listOf(7L))
        // A message after the menu went out opens a new session.
        assertTrue(splitter.assignSession("u1", 60_000, null).sessionId != first.sessionId)
        // The timeout runs from the send time: 50 000 + 120 000 = 170 000. One millisecond earlier
        // nothing is drained, and at 170 000 the drained menu still carries the client ids it
        // listed.
        assertTrue(splitter.drainTimedOutMenus(169_999).isEmpty())
        assertEquals(listOf(7L), splitter.drainTimedOutMenus(170_000).single().menuClientIds)
    }
}
