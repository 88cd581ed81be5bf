package com.quatadex.agent.inbox.ilink

import com.quatadex.agent.data.db.dao.InboxDao
import com.quatadex.agent.data.db.entity.InboxItemEntity
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.component.get
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ILinkMediaDownloadTest : ILinkKoinTest() {
    @Test
    fun aLinkTheCdnNoLongerKnowsMarksTheMediaExpired() = runBlocking {
        val meta = ILinkMediaMeta(
            msgType = "image",
            fullUrl = "${server.baseUrl}/c2c/download?encrypt_query_param=gone",
            mediaAesKeyBase64 = Base64.getEncoder().encodeToString(ByteArray(16)),
        )
        val inboxDao = get<InboxDao>()
        val id = inboxDao.insert(
            InboxItemEntity(
                source = "wechat_ilink", externalId = "m1", sessionId = "s1", msgType = "image",
                mediaMetaJson = OkHttpILinkApi.defaultJson.encodeToString(ILinkMediaMeta.serializer(), meta),
                mediaStatus = "pending", sourceTime = 1, createdAt = 1,
            ),
        )
        assertEquals("expired", get<MediaDownloadCoordinator>().processItem(id))
        val row = inboxDao.getById(id)!!
        assertEquals("expired", row.mediaStatus)
        assertEquals(null, OkHttpILinkApi.defaultJson.decodeFromString(ILinkMediaMeta.serializer(), row.mediaMetaJson!!).fullUrl)
    }
}
