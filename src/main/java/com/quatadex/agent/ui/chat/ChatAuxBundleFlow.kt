package com.quatadex.agent.ui.chat

import com.quatadex.agent.data.db.entity.AttachmentEntity
import com.quatadex.agent.tools.builtin.WebSearchToolDisplay
import com.quatadex.agent.ui.chat.voice.TtsPlaybackState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/** Combines the seven auxiliary chat flows into a single [ChatViewModel.ChatAuxBundle]. */
@Suppress("UNCHECKED_CAST")
internal fun chatAuxBundleFlow(
    voice: Flow<VoiceUiState>,
    voiceAmplitude: Flow<Float>,
    tts: Flow<TtsPlaybackState>,
    webToolsByMessageId: Flow<Map<Long, List<WebSearchToolDisplay>>>,
    streamingReasoningByMessageId: Flow<Map<Long, String>>,
    attachmentsByMessageId: Flow<Map<Long, List<AttachmentEntity>>>,
    fallbackStreamedContentByMessageId: Flow<Map<Long, String>>,
): Flow<ChatViewModel.ChatAuxBundle> = combine(
    voice,
    voiceAmplitude,
    tts,
    webToolsByMessageId,
    streamingReasoningByMessageId,
    attachmentsByMessageId,
    fallbackStreamedContentByMessageId,
) { values ->
    ChatViewModel.ChatAuxBundle(
        values[0] as VoiceUiState,
        values[1] as Float,
        values[2] as TtsPlaybackState,
        values[3] as Map<Long, List<WebSearchToolDisplay>>,
        values[4] as Map<Long, String>,
        values[5] as Map<Long, List<AttachmentEntity>>,
        values[6] as Map<Long, String>,
    )
}
