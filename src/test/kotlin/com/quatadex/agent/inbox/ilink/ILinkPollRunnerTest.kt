package com.quatadex.agent.inbox.ilink

import com.quatadex.agent.data.db.dao.ClientDao
import com.quatadex.agent.data.db.dao.InboxDao
import com.quatadex.agent.data.db.entity.ClientEntity
import com.quatadex.agent.data.db.entity.InboxItemEntity
import com.quatadex.agent.inbox.SessionSplitter
import com.quatadex.agent.inbox.SourceStatus
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.component.get
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** What ILinkReceiverService runs (the service itself waits for MainActivity to compile). */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ILinkPollRunnerTest : ILinkKoinTest() {
    private val repository by lazy { repository() }
    private val processor by lazy {
        val vault = ILinkMediaCredentialVault(get())
        Stage1ILinkBatchProcessor(
            mapper = ILinkInboundMapper(), stateRepository = repository, iLinkStateDao = get(), inboxDao = get(),
            clientDao = get(), iLinkApi = api(), sessionSplitter = SessionSplitter(),
            mediaDownloadCoordinator = MediaDownloadCoordinator(get(), CdnDownloader(OkHttpClient(), get(), get()), get(), get(), mediaCredentialVault = vault),
            transactionRunner = RoomInboxTransactionRunner(get()), logger = get(), dispatchers = get(),
            dbMeta = get(), mediaCredentialVault = vault,
        )
    }

    private fun runner() = ILinkPollRunner(api(), repository, processor)

    private suspend fun bind() {
        val qr = api().fetchBotQrCode(baseUrl = server.baseUrl)
        server.confirm(qr.qrcode)
        val confirmed = api().pollQrCodeStatus(qr.qrcode, baseUrl = server.baseUrl)
        repository.saveBoundSession(confirmed.botToken!!, confirmed.baseUrl)
    }

    @Test
    fun messagesBecomeInboxItemsWithMenuAndMediaAndTheCursorHoldsAcrossRestarts() = runBlocking {
        bind()
        get<ClientDao>().insert(ClientEntity(name = "张三", community = "阳光小区", createdAt = 1, updatedAt = 1))
        val image = ByteArray(300) { it.toByte() }
        val ids = listOf(server.postText("alice", "客厅尺寸 4x5"), server.postImage("alice", image, ByteArray(16) { 5 }))
        val inboxDao = get<InboxDao>()
        val polling = launch(Dispatchers.IO) { runner().run() }
        var stored = emptyList<InboxItemEntity?>()
        withTimeout(10_000) {
            while (stored.size < 2 || stored.any { it == null } || stored[1]!!.mediaStatus != "ready") {
                delay(50)
                stored = ids.map { inboxDao.getBySourceAndExternalId("wechat_ilink", it) }
            }
        }
        assertEquals("客厅尺寸 4x5", stored[0]!!.rawText)
        assertArrayEquals(image, File(stored[1]!!.mediaPath!!).readBytes())
        // The media credentials don't stay in the inbox row.
        assertTrue(stored[1]!!.mediaMetaJson!!.let { server.baseUrl !in it && "BQUFBQUFBQUFBQUFBQUFBQ==" !in it })
        assertEquals("2", repository.getState().getUpdatesBuf)

        // The silence window passes: the client-assignment menu goes back to the sender.
        processor.flushSilenceAndTimeouts(System.currentTimeMillis() + 31_000)
        assertEquals("收到 2 条资料。归到哪位客户？回复数字：1 张三(阳光小区) 0 先放收件箱", server.sentTexts().last())

        // A restart polls from the stored cursor and stores nothing twice.
        polling.cancel()
        val before = server.cursorsSeen.size
        val again = launch(Dispatchers.IO) { runner().run() }
        withTimeout(10_000) { while (!server.cursorsSeen.drop(before).contains("2")) delay(50) }
        again.cancel()
        assertTrue(server.cursorsSeen.drop(before).none { it.isEmpty() })
        assertEquals(2, inboxDao.listBySession(stored[0]!!.sessionId).size)
    }

    @Test
    fun staleTokenExpiresTheSessionAndStopsPolling() = runBlocking {
        bind()
        server.expireSessions()
        val statuses = mutableListOf<SourceStatus>()
        var expiredMessage: String? = null
        val reason = withTimeout(10_000) {
            runner().run(onStatusChanged = { statuses += it }, onSessionExpired = { expiredMessage = it })
        }
        assertEquals(PollStopReason.EXPIRED_STALE_TOKEN, reason)
        assertTrue(repository.getState().isExpired)
        assertEquals(null, repository.getBotToken())
        assertEquals(SourceStatus.Expired(ILinkPollRunner.STALE_TOKEN_NOTIFICATION_TEXT), statuses.last())
        assertEquals(ILinkPollRunner.STALE_TOKEN_NOTIFICATION_TEXT, expiredMessage)
        assertEquals(1, server.cursorsSeen.size)
    }
}
