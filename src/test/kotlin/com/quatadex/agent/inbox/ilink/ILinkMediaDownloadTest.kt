/*
 * Runs MediaDownloadCoordinator on an inbox row whose media link the ILinkStandIn server does not
 * know. It checks that the item ends as expired and that its download URL is dropped from the
 * stored metadata. The coordinator is wired by hand from Koin singletons so that processItem can
 * be called directly and its returned status checked.
 */
package com.quatadex.agent.inbox.ilink

import com.quatadex.agent.data.db.dao.InboxDao
import com.quatadex.agent.data.db.entity.InboxItemEntity
import java.util.Base64
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.component.get
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ILinkMediaDownloadTest : ILinkKoinTest() {
    private fun coordinator() = MediaDownloadCoordinator(
        inboxDao = get(),
        cdnDownloader = CdnDownloader(OkHttpClient(), get(), get()),
        logger = get(),
        dispatchers = get(),
        mediaCredentialVault = ILinkMediaCredentialVault(get()),
    )

    private fun storedMeta(id: Long) = runBlocking {
        // Reads back the media metadata saved on the row, decoded with the same Json that encoded
        // it on insert.
        OkHttpILinkApi.defaultJson.decodeFromString(ILinkMediaMeta.serializer(), get<InboxDao>().getById(id)!!.mediaMetaJson!!)
    }

    @Test
    fun aLinkTheCdnNoLongerKnowsMarksTheMediaExpired() = runBlocking {
        // The encrypt_query_param value is one the server has never issued, so the link points at
        // nothing it can serve.
        val meta = ILinkMediaMeta(
            msgType = "image",
            fullUrl = "${server.baseUrl}/c2c/download?encrypt_query_param=gone",
            mediaAesKeyBase64 = Base64.getEncoder().encodeToString(ByteArray(16)),
        )
        val id = get<InboxDao>().insert(
            InboxItemEntity(
                source = "wechat_ilink", externalId = "m1", sessionId = "s1", msgType = "image",
                mediaMetaJson = OkHttpILinkApi.defaultJson.encodeToString(ILinkMediaMeta.serializer(), meta),
                mediaStatus = "pending", sourceTime = 1, createdAt = 1,
            ),
        )
        // processItem returns the status it reached, and the same status is also written to the
        // row.
        assertEquals("expired", coordinator().processItem(id))
        assertEquals("expired", get<InboxDao>().getById(id)!!.mediaStatus)
        // Once the link is known to be dead, fullUrl is removed from the stored metadata and
        // decodes as null.
        assertEquals(null, storedMeta(id).fullUrl)
    }
}
