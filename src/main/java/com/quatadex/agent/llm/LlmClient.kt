/*
 * Defines the contract for a model backend: chat streamed as a Flow of StreamEvent or completed in
 * one call, speech-to-text from an audio file, and text-to-speech into a file. Image editing and
 * generation have default bodies that throw AppError.Content, so a backend supports images only by
 * overriding them.
 */
package com.quatadex.agent.llm

import com.quatadex.agent.core.common.AppError
import com.quatadex.agent.llm.dto.ChatRequest
import com.quatadex.agent.llm.dto.ChatResult
import java.io.File
import kotlinx.coroutines.flow.Flow

interface LlmClient {
    fun streamChat(request: ChatRequest): Flow<StreamEvent>

    suspend fun complete(request: ChatRequest): ChatResult

    suspend fun editImage(
        prompt: String,
        images: List<ImageEditInput>,
        size: String = DEFAULT_IMAGE_SIZE,
        complexity: String = DEFAULT_IMAGE_COMPLEXITY,
        onProgress: ((String) -> Unit)? = null,
    ): ByteArray {
        throw AppError.Content("当前客户端未实现实景改图")
    }

    suspend fun generateImage(
        prompt: String,
        size: String = DEFAULT_IMAGE_SIZE,
        complexity: String = DEFAULT_IMAGE_COMPLEXITY,
        onProgress: ((String) -> Unit)? = null,
    ): ByteArray {
        throw AppError.Content("当前客户端未实现生图")
    }

    suspend fun transcribe(audio: File, mime: String): String

    suspend fun speech(text: String): File

    companion object {
        /**
         * Shared defaults for both image methods, so callers that omit size or complexity get the
         * same values from every implementation.
         */
        const val DEFAULT_IMAGE_SIZE = "1024x1024"
        const val DEFAULT_IMAGE_COMPLEXITY = "medium"
    }
}
