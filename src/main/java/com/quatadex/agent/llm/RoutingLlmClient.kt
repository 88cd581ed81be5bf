/*
 * Forwards every LlmClient call to one of two clients chosen at call time: the demo client when it
 * exists and the current config sets useDemoModel, otherwise primary. Each method resolves the
 * client first and returns that client's result unchanged, so a config change takes effect on the
 * next call.
 */
package com.quatadex.agent.llm

import com.quatadex.agent.core.common.AppError
import com.quatadex.agent.llm.dto.ChatRequest
import com.quatadex.agent.llm.dto.ChatResult
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

class RoutingLlmClient(
    private val configProvider: LlmConfigProvider,
    private val primary: LlmClient,
    private val demoClient: LlmClient? = null,
) : LlmClient {

    /**
     * Resolving inside the flow builder delays the choice until the flow is collected, so each
     * collection reads the config afresh.
     */
    override fun streamChat(request: ChatRequest): Flow<StreamEvent> = flow {
        val client = resolveClient()
        emitAll(client.streamChat(request))
    }

    override suspend fun complete(request: ChatRequest): ChatResult {
        return resolveClient().complete(request)
    }

    override suspend fun transcribe(audio: File, mime: String): String {
        val client = resolveClient()
        return client.transcribe(audio, mime)
    }

    override suspend fun speech(text: String): File {
        return resolveClient().speech(text)
    }

    override suspend fun generateImage(
        prompt: String,
        size: String,
        complexity: String,
        onProgress: ((String) -> Unit)?,
    ): ByteArray {
        return resolveClient().generateImage(prompt, size, complexity, onProgress)
    }

    /**
     * Declares AppError.Content for Java callers; such errors from the chosen client are not
     * caught here.
     */
    @Throws(AppError.Content::class)
    override suspend fun editImage(
        prompt: String,
        images: List<ImageEditInput>,
        size: String,
        complexity: String,
        onProgress: ((String) -> Unit)?,
    ): ByteArray {
        return resolveClient().editImage(prompt, images, size, complexity, onProgress)
    }

    // Uses the demo client only when one is present and the config asks for the demo model.
    private suspend fun resolveClient(): LlmClient {
        // With no demo client, the config is never read and primary is always used.
        val client = demoClient ?: return primary
        val config = configProvider.getConfig()
        return if (config.useDemoModel) client else primary
    }
}
