/*
 * Runs ILinkReceiverService as Robolectric starts it, against a bound ILinkStandIn, and follows
 * received messages into the inbox. A text and an image become rows, the image is downloaded to a
 * file, and the poll cursor is stored. The attribution menu is sent once the silence window
 * passes, and a restart resumes from the stored cursor. A second test expires the server's
 * sessions and expects the token to be cleared, polling to stop, and a notification that opens
 * MainActivity with the WeChat-bind extra.
 */
package com.quatadex.agent.inbox.ilink

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import com.quatadex.agent.app.MainActivity
import com.quatadex.agent.data.db.dao.ClientDao
import com.quatadex.agent.data.db.dao.InboxDao
import com.quatadex.agent.data.db.entity.ClientEntity
import java.io.File
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.component.get
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ILinkReceiverServiceTest : ILinkKoinTest() {
    /**
     * create then startCommand with an ACTION_START intent, as the system delivers a start; the
     * flags are 0 and the startId is 1.
     */
    private fun startService() = Robolectric.buildService(
        ILinkReceiverService::class.java,
        Intent(ILinkReceiverService.ACTION_START),
    ).create().startCommand(0, 1)

    @Test
    fun receivedMessagesBecomeInboxItemsWithMenuAndDecryptedMedia() {
        bind()
        // Only one client exists, so the menu later lists option 1 and the defer option 0.
        runBlocking { get<ClientDao>().insert(ClientEntity(name = "张三", community = "阳光小区", createdAt = 1, updatedAt = 1)) }
        val image = ByteArray(300) { it.toByte() }
        val textId = server.postText("alice", "客厅尺寸 4x5")
        // The key is handed to postImage along with the image, and the stored file must come back
        // equal to the original bytes.
        val aesKey = ByteArray(16) { (it * 3).toByte() }
        val imageId = server.postImage("alice", image, aesKey)
        val service = startService()

        val inboxDao = get<InboxDao>()
        lateinit var stored: List<com.quatadex.agent.data.db.entity.InboxItemEntity?>
        // Polls until both rows exist and the image row's mediaStatus has reached ready.
        waitFor {
            stored = runBlocking { listOf(textId, imageId).map { inboxDao.getBySourceAndExternalId("wechat_ilink", it) } }
            stored.all { it != null } && stored[1]!!.mediaStatus == "ready"
        }
        assertEquals("客厅尺寸 4x5", stored[0]!!.rawText)
        // The stored file equals the image bytes given to postImage.
        assertArrayEquals(image, File(stored[1]!!.mediaPath!!).readBytes())
        // The media credentials never stay in the inbox row.
        val metaJson = stored[1]!!.mediaMetaJson!!
        // Neither the base64 media key nor the server URL may appear in the row's metadata JSON.
        assertTrue(metaJson, listOf(Base64.getEncoder().encodeToString(aesKey), server.baseUrl).none { it in metaJson })
        // After two messages the stored getUpdates cursor is "2", which is the value the restart
        // below must send.
        assertEquals("2", runBlocking { get<ILinkStateRepository>().getState().getUpdatesBuf })

        // The silence window passes: the client-assignment menu goes back to the sender.
        runBlocking { (get<ILinkBatchProcessor>() as Stage1ILinkBatchProcessor).flushSilenceAndTimeouts(System.currentTimeMillis() + 31_000) }
        // Both messages fell into one session, so the prompt counts 2 items.
        assertEquals("收到 2 条资料。归到哪位客户？回复数字：1 张三(阳光小区) 0 先放收件箱", server.sentTexts().last())

        // A restart polls from the stored cursor and stores nothing twice.
        service.destroy()
        // Only the cursors seen after the restart are checked, and none of them may be empty.
        val before = server.cursorsSeen.size
        startService()
        waitFor { server.cursorsSeen.drop(before).contains("2") }
        assertTrue(server.cursorsSeen.drop(before).none { it.isEmpty() })
        // The session still has two rows, so the restart added nothing.
        assertEquals(2, runBlocking { inboxDao.listBySession(stored[0]!!.sessionId) }.size)
    }

    @Test
    fun staleTokenExpiresTheSessionStopsPollingAndNotifies() {
        // Granted so the expiry notification is actually posted and can be read back from the
        // shadow NotificationManager.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        bind()
        // Every server session is invalidated after bind, so the token just saved is stale before
        // the service starts.
        server.expireSessions()
        startService()
        val repository = get<ILinkStateRepository>()
        // Waits for both the expired state and the controller's running flag to turn false.
        waitFor { runBlocking { repository.getState() }.isExpired && get<ILinkServiceController>().isServiceRunning.value.not() }
        assertEquals(null, repository.getBotToken())
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java))
            .getNotification(ILinkNotificationHelper.EXPIRED_NOTIFICATION_ID)
        val opened = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertTrue(opened.getBooleanExtra(ILinkNotificationHelper.EXTRA_OPEN_WECHAT_BIND, false))
        // A single cursor seen means the service polled once and did not poll again after expiry.
        assertEquals(1, server.cursorsSeen.size)
    }
}
