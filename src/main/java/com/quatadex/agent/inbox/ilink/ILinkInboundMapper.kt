/*
 * Converts one raw iLink envelope into inbound messages, using its redacted JSON as the fallback
 * text, the input for id hashing and the text searched for merged-forward markers. map picks one
 * primary item by type priority and builds a text, media or unsupported result; mapAll splits a
 * multi-item message into single-item envelopes, runs map on each, then replaces each external id
 * so only the primary item keeps the base id. Media branches create ILinkMediaMeta only when a CDN
 * reference exists, and buildMediaResult serializes that meta and sets the status to "pending" or
 * "none".
 */
package com.quatadex.agent.inbox.ilink

import kotlinx.serialization.json.Json

/**
 * Maps raw iLink Weixin messages ([ILinkWeixinMessage]) to the app's inbound model ([ILinkInboundMessage]).
 *
 * - Text messages: extract text from item_list
 * - Media messages (image/voice/file/video): extract CDN download metadata + aes key, status = "pending"
 * - Multi-item messages: select primary by priority (image > file > video > voice > text)
 * - Merged forward: see [isMergedForwardUnknownItem] for detection rules
 */
class ILinkInboundMapper(
    private val json: Json = OkHttpILinkApi.defaultJson,
) {

    /** Expand a single inbound envelope into ALL messages for multi-item payloads. */
    fun mapAll(
        envelope: ILinkInboundEnvelope,
        fallbackNowMillis: Long,
    ): List<ILinkInboundMessage> {
        val msg = envelope.message
        val items = msg.itemList
        // Zero or one item needs no splitting; map itself turns an empty item list into an
        // "unsupported" message.
        if (items.size <= 1) return listOf(map(envelope, fallbackNowMillis))

        // Compute base external_id and redacted JSON once
        val redactedJson = ILinkRedactor.redactJson(envelope.rawJson)
        // The base id comes from the whole message, so the ids map computes for each single-item
        // envelope are always replaced below.
        val baseExternalId = resolveExternalId(msg, redactedJson)
        // selectPrimaryItem falls back to the first item, so it never returns null for a non-empty
        // list and indexOf finds a real index.
        val primaryIndex = items.indexOf(selectPrimaryItem(items))

        return items.mapIndexed { index, item ->
            val singleEnvelope = envelope.copy(message = msg.copy(itemList = listOf(item)))
            val inbound = map(singleEnvelope, fallbackNowMillis)
            // Primary item keeps base id; secondary items get /part/N suffix
            val perItemId = if (index == primaryIndex) baseExternalId
            else "${baseExternalId}/part/$index"
            inbound.copy(externalId = perItemId, baseExternalId = baseExternalId)
        }
    }

    fun map(
        envelope: ILinkInboundEnvelope,
        fallbackNowMillis: Long,
    ): ILinkInboundMessage {
        val msg = envelope.message
        val redactedJson = ILinkRedactor.redactJson(envelope.rawJson)
        val externalId = resolveExternalId(msg, redactedJson)
        val fromUserId = msg.fromUserId.orEmpty()
        // Creation time is preferred, then update time, then the caller's clock value.
        val sourceCreatedAtMillis = msg.createTimeMs ?: msg.updateTimeMs ?: fallbackNowMillis
        // A blank token counts as absent; its presence is also recorded in every media meta as
        // contextTokenPresent.
        val contextToken = msg.contextToken?.takeIf { it.isNotBlank() }
        val hasContextToken = contextToken != null

        // An empty item list has no type to test, so merged-forward detection falls back to marker
        // search over the redacted JSON.
        val primaryItem = selectPrimaryItem(msg.itemList)
            ?: return ILinkInboundMessage(
                externalId = externalId,
                fromUserId = fromUserId,
                sourceTimeMillis = sourceCreatedAtMillis,
                contextToken = contextToken,
                msgType = "unsupported",
                isMergedForward = looksLikeMergedForwardText(redactedJson),
                rawText = redactedJson,
                mediaStatus = "none",
                redactedRawJson = redactedJson,
            )

        return when (primaryItem.type) {
            ILinkMessageItemType.TEXT -> {
                val text = primaryItem.textItem?.text.orEmpty()
                // Only a text that is just a placeholder such as "[聊天记录]" is treated as a merged
                // forward. The typed text is then not kept, and rawText holds the redacted JSON.
                val trimmedText = text.trim()
                // Only an exact match after trimming counts; text that merely contains the
                // placeholder stays a normal text message.
                if (trimmedText == "[聊天记录]" || trimmedText == "[Chat History]") {
                    ILinkInboundMessage(
                        externalId = externalId,
                        fromUserId = fromUserId,
                        sourceTimeMillis = sourceCreatedAtMillis,
                        contextToken = contextToken,
                        msgType = "unsupported",
                        isMergedForward = true,
                        rawText = redactedJson,
                        mediaStatus = "none",
                        redactedRawJson = redactedJson,
                    )
                } else {
                    ILinkInboundMessage(
                        externalId = externalId,
                        fromUserId = fromUserId,
                        sourceTimeMillis = sourceCreatedAtMillis,
                        contextToken = contextToken,
                        msgType = "text",
                        isMergedForward = false,
                        rawText = buildTextWithOptionalQuote(text, primaryItem.refMsg),
                        mediaStatus = "none",
                        redactedRawJson = redactedJson,
                    )
                }
            }

            // Each media branch builds meta only when the item, its media and a non-blank query
            // param or URL are all present; otherwise the result gets status "none".
            ILinkMessageItemType.IMAGE -> {
                val image = primaryItem.imageItem
                val media = image?.media
                val mediaMeta = if (image == null || media == null || !hasDownloadableReference(media)) null
                    else ILinkMediaMeta(
                        msgType = "image",
                        encryptQueryParam = media.encryptQueryParam,
                        fullUrl = media.fullUrl,
                        mediaAesKeyBase64 = media.aesKey,
                        itemAesKeyHex = image.aeskey,
                        expectedSizeBytes = image.hdSize ?: image.midSize,
                        contextTokenPresent = hasContextToken,
                    )
                // Images carry no rawText; the meta is their only content.
                buildMediaResult(externalId, fromUserId, sourceCreatedAtMillis, contextToken, "image",
                    null, mediaMeta, redactedJson)
            }

            ILinkMessageItemType.FILE -> {
                val file = primaryItem.fileItem
                val media = file?.media
                val mediaMeta = if (file == null || media == null || !hasDownloadableReference(media)) null
                    else ILinkMediaMeta(
                        msgType = "file",
                        encryptQueryParam = media.encryptQueryParam,
                        fullUrl = media.fullUrl,
                        mediaAesKeyBase64 = media.aesKey,
                        fileName = file.fileName,
                        expectedSizeBytes = file.len?.toLongOrNull(),
                        md5 = file.md5,
                        contextTokenPresent = hasContextToken,
                    )
                // The file name doubles as the message's rawText.
                buildMediaResult(externalId, fromUserId, sourceCreatedAtMillis, contextToken, "file",
                    file?.fileName, mediaMeta, redactedJson)
            }

            ILinkMessageItemType.VIDEO -> {
                val video = primaryItem.videoItem
                val media = video?.media
                val mediaMeta = if (video == null || media == null || !hasDownloadableReference(media)) null
                    else ILinkMediaMeta(
                        msgType = "video",
                        encryptQueryParam = media.encryptQueryParam,
                        fullUrl = media.fullUrl,
                        mediaAesKeyBase64 = media.aesKey,
                        expectedSizeBytes = video.videoSize,
                        md5 = video.videoMd5,
                        playLengthSec = video.playLength,
                        contextTokenPresent = hasContextToken,
                    )
                buildMediaResult(externalId, fromUserId, sourceCreatedAtMillis, contextToken, "video",
                    null, mediaMeta, redactedJson)
            }

            ILinkMessageItemType.VOICE -> {
                val voice = primaryItem.voiceItem
                // A blank transcript is treated as no transcript, so the audio may still be
                // downloaded.
                val voiceText = voice?.text?.takeIf { it.isNotBlank() }
                val media = voice?.media
                val voiceHasMediaRef = media != null && hasDownloadableReference(media)
                // A transcript, when present, is used instead of downloading the audio
                val mediaMeta = if (voice == null || media == null || voiceText != null || !voiceHasMediaRef) null
                    else ILinkMediaMeta(
                        msgType = "voice",
                        encryptQueryParam = media.encryptQueryParam,
                        fullUrl = media.fullUrl,
                        mediaAesKeyBase64 = media.aesKey,
                        voiceEncodeType = voice.encodeType,
                        playLengthSec = voice.playtime?.let { ((it + 999) / 1000) },
                        contextTokenPresent = hasContextToken,
                    )
                // With a transcript, rawText is the transcript and status is "none"; with neither
                // transcript nor reference, rawText is null and status is "none".
                buildMediaResult(externalId, fromUserId, sourceCreatedAtMillis, contextToken, "voice",
                    voiceText, mediaMeta, redactedJson)
            }

            else -> { // AppMsg / merged forward / unknown types
                // Types 49 and 19 are merged forwards outright; any other type is decided by the
                // markers in the JSON.
                val isMergedForward = isMergedForwardUnknownItem(primaryItem.type, redactedJson)
                ILinkInboundMessage(
                    externalId = externalId,
                    fromUserId = fromUserId,
                    sourceTimeMillis = sourceCreatedAtMillis,
                    contextToken = contextToken,
                    msgType = "unsupported",
                    isMergedForward = isMergedForward,
                    rawText = redactedJson,
                    mediaStatus = "none",
                    redactedRawJson = redactedJson,
                )
            }
        }
    }

    /** A CDN media reference is downloadable if it has a non-blank encrypted query param or full URL. */
    private fun hasDownloadableReference(media: ILinkCdnMedia): Boolean =
        !media.encryptQueryParam.isNullOrBlank() || !media.fullUrl.isNullOrBlank()

    private fun buildMediaResult(
        externalId: String, fromUserId: String, sourceCreatedAtMillis: Long, contextToken: String?,
        msgType: String, rawText: String?, mediaMeta: ILinkMediaMeta?, redactedJson: String,
    ): ILinkInboundMessage {
        // Meta is serialized with the injected Json so the stored form matches the configured
        // settings.
        val mediaMetaJson = mediaMeta?.let { json.encodeToString(ILinkMediaMeta.serializer(), it) }
        // "pending" marks messages whose media still has to be downloaded; a null meta means
        // nothing to fetch.
        val mediaStatus = when {
            mediaMeta != null -> "pending"
            else -> "none"
        }
        return ILinkInboundMessage(
            externalId = externalId,
            fromUserId = fromUserId,
            sourceTimeMillis = sourceCreatedAtMillis,
            contextToken = contextToken,
            msgType = msgType,
            isMergedForward = false,
            rawText = rawText,
            mediaMeta = mediaMeta,
            mediaMetaJson = mediaMetaJson,
            mediaStatus = mediaStatus,
            redactedRawJson = redactedJson,
        )
    }

    /**
     * Ids are trimmed before use; a blank message id or item id is skipped rather than returned.
     */
    private fun resolveExternalId(msg: ILinkWeixinMessage, redactedJson: String): String {
        // Priority: message_id → item msg_id → fallback with content hash
        msg.messageId?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        for (item in msg.itemList) {
            item.msgId?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        }
        // The fallback hash is the first 16 hex characters of SHA-256 over the redacted JSON, so
        // the same redacted payload gives the same id.
        val contentHash = CdnDownloader.sha256Hex(redactedJson.toByteArray()).take(16)
        val fromUserId = msg.fromUserId.orEmpty()
        // Creation time is preferred over seq, and 0 is used if both are missing; example: sender
        // "u1", no creation time, seq 42 gives "u1_42_" plus the hash.
        val seq = msg.createTimeMs ?: (msg.seq ?: 0L)
        return "${fromUserId}_${seq}_${contentHash}"
    }

    /**
     * Picks the first item of the highest-ranked type present, e.g. [text, voice, file] yields the
     * file.
     */
    private fun selectPrimaryItem(items: List<ILinkMessageItem>): ILinkMessageItem? {
        if (items.isEmpty()) return null
        // Priority: image(2) > file(4) > video(5) > voice(3) > text(1)
        val priority = listOf(
            ILinkMessageItemType.IMAGE,
            ILinkMessageItemType.FILE,
            ILinkMessageItemType.VIDEO,
            ILinkMessageItemType.VOICE,
            ILinkMessageItemType.TEXT,
        )
        for (type in priority) {
            items.firstOrNull { it.type == type }?.let { return it }
        }
        // Reached only when no item has one of the five known types, so an unknown type is primary
        // just in that case.
        return items.first()
    }

    /**
     * Title and quoted text are trimmed, and empty parts are dropped before they are joined with "
     * | "; title "A" and quote "hi" give "[引用: A | hi]" on its own line above the text.
     */
    private fun buildTextWithOptionalQuote(text: String, refMsg: ILinkRefMessage?): String {
        val prefix = refMsg?.let { ref ->
            val title = ref.title?.trim()?.takeIf { it.isNotEmpty() }
            val quotedText = ref.messageItem?.textItem?.text?.trim()?.takeIf { it.isNotEmpty() }
            listOfNotNull(title, quotedText).joinToString(" | ").takeIf { it.isNotEmpty() }
                ?.let { "[引用: $it]" }
        }
        // Without a usable title or quoted text the reply text is returned unchanged.
        return if (prefix != null) "$prefix\n$text" else text
    }

    /**
     * Detect merged forward (chat history / 聊天记录 / 合并转发) messages.
     * Rules (stable type codes preferred):
     *   1. item.type == 49 (AppMsg)
     *   2. item.type == 19 (merged-forward compatibility type)
     *   3. Text contains known markers: 聊天记录, [Chat History], <recordinfo>, <type>19</type>,
     *      merged_forward, chat_history
     */
    private fun isMergedForwardUnknownItem(itemType: Int?, redactedJson: String): Boolean {
        // The type codes are checked before any text, so a type 49 or 19 item is flagged even when
        // no marker appears.
        return when (itemType) {
            ITEM_TYPE_APPMSG_RECORD -> true     // 49 = AppMsg / 合并转发
            ITEM_TYPE_MERGED_FORWARD_COMPAT -> true  // 19 = compatibility fallback
            else -> looksLikeMergedForwardText(redactedJson)
        }
    }

    /**
     * Runs over the whole redacted JSON, so a marker anywhere in the payload counts, matched
     * without regard to case.
     */
    private fun looksLikeMergedForwardText(text: String): Boolean {
        if (text.isBlank()) return false
        val trimmed = text.trim()
        // Pure placeholder text
        if (trimmed == "[聊天记录]" || trimmed == "[Chat History]") return true
        // Known markers (case-insensitive)
        return MERGED_FORWARD_MARKERS.any { trimmed.contains(it, ignoreCase = true) }
    }

    /**
     * The type codes are compared directly with the item type, and the markers are matched as
     * substrings.
     */
    companion object {
        // Stable iLink API type codes preferred over string markers.
        private const val ITEM_TYPE_APPMSG_RECORD = 49    // AppMsg / merged-forward
        private const val ITEM_TYPE_MERGED_FORWARD_COMPAT = 19  // compatibility merged-forward type

        // Substring markers kept as fallback for message-text detection.
        private val MERGED_FORWARD_MARKERS = listOf(
            "<recordinfo>",          // AppMsg XML recordinfo wrapper
            "<type>19</type>",       // AppMsg content type in XML
            "聊天记录",               // Chat history (Chinese)
            "merged_forward",        // Explicit merged-forward marker
            "chat_history",          // Explicit chat-history marker
        )
    }
}
