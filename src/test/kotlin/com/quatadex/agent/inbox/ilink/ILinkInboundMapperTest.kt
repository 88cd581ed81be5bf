/*
 * Feeds raw JSON payloads through ILinkInboundMapper.mapAll and checks the inbox messages it
 * yields. It covers how a message with several items is split and given ids, how quotes, merged
 * forwards and voice transcripts become text, and which id is built when the payload has no
 * message_id.
 */
package com.quatadex.agent.inbox.ilink

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ILinkInboundMapperTest {
    private val mapper = ILinkInboundMapper()

    private fun map(json: String): List<ILinkInboundMessage> =
        mapper.mapAll(ILinkInboundEnvelope(Json { ignoreUnknownKeys = true }.decodeFromString(json), json), 5L)

    @Test
    fun multiItemMessageSplitsWithTheImageKeepingTheBaseId() {
        // The message_id here is 18446744073709551615, the largest unsigned 64-bit value, which
        // does not fit in a Long; the expected ids show it kept digit for digit.
        val parts = map(
            """{"message_id":18446744073709551615,"from_user_id":"u1","create_time_ms":1700,"context_token":"c",
               "item_list":[{"type":1,"text_item":{"text":"看图"}},
               {"type":2,"image_item":{"aeskey":"00112233445566778899aabbccddeeff","media":{"full_url":"http://x/y","aes_key":"k"}}}]}""",
        )
        // The text item gets a "/part/0" suffix while the image keeps the bare message id. Only
        // the image is marked pending for download.
        assertEquals(listOf("18446744073709551615/part/0", "18446744073709551615"), parts.map { it.externalId })
        assertEquals(listOf("text", "image"), parts.map { it.msgType })
        assertEquals(listOf("none", "pending"), parts.map { it.mediaStatus })
        val meta = parts[1].mediaMeta!!
        // The media block's full_url and aes_key and the item's own hex aeskey each land in a
        // separate metadata field.
        assertEquals(listOf("http://x/y", "k", "00112233445566778899aabbccddeeff"), listOf(meta.fullUrl, meta.mediaAesKeyBase64, meta.itemAesKeyHex))
        assertEquals(1700L, parts[1].sourceTimeMillis)
    }

    @Test
    fun quotesMergedForwardsTranscriptsAndFallbackIds() {
        // A quote becomes a bracketed line with its title and quoted text, then a newline, then
        // the reply itself.
        val quoted = map("""{"message_id":"m1","item_list":[{"type":1,"text_item":{"text":"好"},"ref_msg":{"title":"Re","message_item":{"type":1,"text_item":{"text":"hi"}}}}]}""").single()
        assertEquals("[引用: Re | hi]\n好", quoted.rawText)

        val forward = map("""{"message_id":"m2","item_list":[{"type":49}]}""").single()
        assertTrue(forward.isMergedForward)
        assertEquals("unsupported", forward.msgType)
        // Text that merely mentions a chat record stays plain text, unlike the type 49 item above,
        // which is flagged as a merged forward and typed unsupported.
        val typed = map("""{"message_id":"m4","item_list":[{"type":1,"text_item":{"text":"上次的聊天记录我发你了"}}]}""").single()
        assertEquals("text" to "上次的聊天记录我发你了", typed.msgType to typed.rawText)

        // The voice item's transcript becomes rawText, and no media metadata is kept even though
        // the item carries a media block.
        val voice = map("""{"message_id":"m3","item_list":[{"type":3,"voice_item":{"text":"语音转文字","media":{"encrypt_query_param":"q"}}}]}""").single()
        assertEquals("语音转文字", voice.rawText)
        assertNull(voice.mediaMeta)

        val anonymous = map("""{"from_user_id":"u1","seq":9,"item_list":[{"type":1,"text_item":{"text":"x"}}]}""").single()
        // With no message_id the id is built from from_user_id, seq and 16 hex digits joined by
        // underscores.
        assertTrue(anonymous.externalId, Regex("u1_9_[0-9a-f]{16}").matches(anonymous.externalId))
    }
}
