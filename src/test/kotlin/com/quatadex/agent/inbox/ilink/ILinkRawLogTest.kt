/*
 * Sends a QR fetch, a status poll, an update poll and a text reply through ILinkApi, then checks
 * what ILinkRawLogBuffer kept. The snapshot lists the calls newest first and is mirrored to
 * ilink-raw.jsonl in the logs directory. Bot tokens, context tokens, media keys and old local
 * tokens must be absent from both the snapshot and the file. A fresh buffer built on the file must
 * read the same entries back.
 */
package com.quatadex.agent.inbox.ilink

import com.quatadex.agent.core.storage.DataPaths
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.component.get
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ILinkRawLogTest : ILinkKoinTest() {
    @Test
    fun rawLogHoldsTheTrafficWithTokensAndKeysRedacted() = runBlocking {
        val file = File(get<DataPaths>().logsDir, "ilink-raw.jsonl")
        val rawLog = get<ILinkRawLogBuffer>()
        val api = get<ILinkApi>()
        // old-token-1 goes out with the QR request so the check below covers local tokens sent by
        // the app as well.
        val qr = api.fetchBotQrCode(localTokens = listOf("old-token-1"), baseUrl = server.baseUrl)
        val token = server.confirm(qr.qrcode)
        api.pollQrCodeStatus(qr.qrcode, baseUrl = server.baseUrl)
        // Queues an image for alice so that getUpdates returns one message carrying both a context
        // token and a media aes_key.
        server.postImage("alice", byteArrayOf(1, 2, 3), ByteArray(16) { 7 })
        val updates = api.getUpdates(token, "", baseUrl = server.baseUrl)
        val contextToken = updates.msgs.single().message.contextToken!!
        api.sendTextMessage(token, "alice", "收到", contextToken, baseUrl = server.baseUrl)

        val entries = rawLog.snapshotNewestFirst()
        assertEquals(
            listOf("OUT get_bot_qrcode", "IN get_bot_qrcode", "IN get_qrcode_status", "OUT getupdates", "IN getupdates", "OUT sendmessage", "IN sendmessage"),
            entries.reversed().map { "${it.direction} ${it.endpoint.substringAfterLast('/')}" },
        )
        val aesKeyBase64 = updates.msgs.single().message.itemList.single().imageItem!!.media!!.aesKey!!
        val logged = entries.joinToString { it.sanitizedJson }
        // Every secret is checked both in the in-memory entries and in the file on disk.
        for (text in listOf(logged, file.readText())) {
            listOf(token, contextToken, aesKeyBase64, "old-token-1").forEach { assertFalse(it, text.contains(it)) }
        }
        // Redaction replaces the value and keeps the key, so the JSON shape stays readable.
        assertTrue(logged.contains("\"context_token\":\"<redacted>\""))
        assertTrue(logged.contains("\"aes_key\":\"<redacted>\""))
        // A new buffer reads the same redacted entries back from the file.
        assertEquals(entries, ILinkRawLogBuffer(persistFile = file).snapshotNewestFirst())
    }
}
