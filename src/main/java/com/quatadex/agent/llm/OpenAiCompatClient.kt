/*
 * Talks to a chat-completions style HTTP relay through OkHttp for streamed and one-shot chat,
 * speech-to-text, text-to-speech, and image generation or editing. Each public entry point reads
 * the current config, builds an EndpointTarget and hands it to a matching OnTarget method. That
 * method normalizes the base URL, checks the API key, derives a per-call OkHttpClient with the
 * target's timeouts and runs the request. Responses pass through Call.await or executeCall, which
 * close the response, check the status with ensureSuccess and map failures to AppError values
 * through HttpErrorClassifier. Image calls first try an asynchronous task submit plus polling, and
 * fall back to a plain request only when the submit failure says the relay lacks that support.
 */
package com.quatadex.agent.llm

import com.quatadex.agent.core.common.AppError
import com.quatadex.agent.core.common.DefaultDispatchersProvider
import com.quatadex.agent.core.common.DispatchersProvider
import com.quatadex.agent.core.log.AppLogger
import com.quatadex.agent.core.settings.RelayTimeoutsConfig
import com.quatadex.agent.llm.dto.ChatMessage
import com.quatadex.agent.llm.dto.ChatRequest
import com.quatadex.agent.llm.dto.ChatResult
import com.quatadex.agent.llm.dto.ChatRole
import com.quatadex.agent.llm.dto.MessageContentPart
import com.quatadex.agent.llm.dto.ToolCall
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.util.Base64
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * 将用户输入的地址归一化为可请求的 OpenAI 兼容根路径。
 *
 * 约束：
 * - 会自动去除首尾空白。
 * - 兼容“粘贴了完整 chat 端点”的输入，会自动裁剪掉 /chat/completions。
 * - 结尾缺少约定后缀时会补上。
 * - 不补协议头。
 */
internal fun normalizeOpenAiBaseUrl(rawUrl: String): String {
    // Whitespace and every trailing slash are removed first, so "host/v1/" and "host/v1" normalize
    // the same way.
    val trimmed = rawUrl.trim().trimEnd(*charArrayOf('/'))
    if (trimmed.isEmpty()) {
        // Blank input yields an empty string, which requireNormalizedBaseUrl turns into a config
        // error.
        return ""
    }
    // A pasted full endpoint is cut back, ignoring case: "host/v1/chat/completions/" becomes
    // "host/v1" and then returns unchanged at the next check. Input that is only
    // "/chat/completions" shrinks to empty here and comes out as "/v1".
    val withoutChatEndpoint = if (trimmed.endsWith("/chat/completions", ignoreCase = true)) {
        trimmed.dropLast("/chat/completions".length).trimEnd(*charArrayOf('/'))
    } else {
        trimmed
    }
    // The suffix is matched ignoring case, so "host/V1" is kept as written rather than getting a
    // second suffix.
    if (withoutChatEndpoint.endsWith("/v1", ignoreCase = true)) {
        return withoutChatEndpoint
    }
    // Example: "host/api" becomes "host/api/v1". No scheme is added, so the caller still has to
    // reject it.
    return withoutChatEndpoint + "/v1"
}

/**
 * LlmClient implementation backed by one shared OkHttpClient; per-target timeouts are applied to
 * derived clients and TTS audio is written into ttsOutputDir. The config provider is read on every
 * public call, so setting changes apply to the next request.
 */
class OpenAiCompatClient(
    private val httpClient: OkHttpClient,
    private val configProvider: LlmConfigProvider,
    private val dispatchers: DispatchersProvider = DefaultDispatchersProvider(),
    private val ttsOutputDir: File,
    internal val json: Json = SseParser.defaultJson,
    internal val logger: AppLogger? = null,
) : LlmClient {

    /**
     * Per-instance counter appended to TTS file names, so two files written in the same
     * millisecond still get different names.
     */
    private val ttsSeq = AtomicLong(0)

    /**
     * The config is read inside the flow builder, so it is fetched when the flow is collected
     * rather than when streamChat is called, and again on every collection.
     */
    override fun streamChat(request: ChatRequest): Flow<StreamEvent> = flow {
        val cfg = configProvider.getConfig()
        val modelId = request.model.ifBlank { cfg.defaultChatModel }
        // Config timeouts are in seconds and become milliseconds here, for example 30 becomes
        // 30000. Connect and read values below one second are raised later by configuredClient.
        val target = EndpointTarget(
            baseUrl = cfg.baseUrl,
            apiKey = cfg.apiKey,
            modelId = modelId,
            connectTimeoutMs = cfg.connectTimeoutSeconds * 1000L,
            readTimeoutMs = cfg.readTimeoutSeconds * 1000L,
            callTimeoutMs = cfg.callTimeoutSeconds * 1000L,
        )
        // Re-emitting keeps this outer flow's context, while the inner flow runs its blocking
        // reads on the io dispatcher through flowOn.
        streamChatOnTarget(target, request).collect { emit(it) }
    }

    /**
     * Streams one chat completion from an explicit target, sending SSE events as they are parsed
     * and ending after a Done event or the end of the body.
     */
    fun streamChatOnTarget(target: EndpointTarget, request: ChatRequest): Flow<StreamEvent> =
        channelFlow {
            // Validation in createChatCall runs before the try block, so a missing URL, key or
            // model surfaces as its own AppError instead of passing through the mapping in the
            // catch below.
            val call = createChatCall(target, request, stream = true)
            try {
                // await suspends until headers arrive. use closes the response on every exit path,
                // including the early return for plain JSON bodies.
                call.await().use { response ->
                    val finished = AtomicBoolean(false)
                    // Aborts the blocking read when the collector is cancelled mid-stream.
                    val cancellationWatcher = launch(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) {
                        try {
                            // The watcher starts undispatched, so it reaches this suspension point
                            // before the read loop begins, and its finally block is already armed
                            // when the collector cancels.
                            awaitCancellation()
                        } finally {
                            // finished separates normal completion from cancellation: once the
                            // loop has ended, cancelling the watcher must not cancel a call that
                            // has already finished.
                            if (!finished.get()) {
                                // Cancelling the call and closing the response is what unblocks
                                // readUtf8Line, which would otherwise sit in a socket read and
                                // never observe coroutine cancellation.
                                call.cancel()
                                runCatching { response.close() }
                            }
                        }
                    }
                    try {
                        // Non-2xx statuses throw here, before any body bytes are parsed as events.
                        ensureSuccess(response)
                        val body = response.body ?: throw AppError.Transient("中转站返回空响应体")
                        // Only type/subtype is compared, lowercased, so "Application/JSON;
                        // charset=utf-8" still matches JSON_MEDIA_TYPE.
                        val contentType = body.contentType()?.let { "${it.type}/${it.subtype}" }?.lowercase()
                        // Some relays answer a streaming request with a plain JSON completion.
                        if (contentType == JSON_MEDIA_TYPE) {
                            // The whole JSON body is parsed as a normal completion and replayed as
                            // the same event sequence a stream would produce, ending in Done.
                            val raw = body.string()
                            parseChatCompletionResult(raw).toStreamEvents().forEach { send(it) }
                            return@channelFlow
                        }
                        val parser = SseParser(json)
                        val source = body.source()
                        var terminated = false
                        while (true) {
                            // Checked before every line, so cancellation is noticed between reads
                            // even while lines keep arriving.
                            currentCoroutineContext().ensureActive()
                            // readUtf8Line returns null at the end of the body, which ends the
                            // loop without a Done event.
                            val line = source.readUtf8Line() ?: break
                            for (event in parser.onLine(line)) {
                                send(event)
                                // Events after Done in the same batch, and any later lines, are
                                // dropped; use then closes the response.
                                if (event is StreamEvent.Done) { terminated = true; break }
                            }
                            if (terminated) break
                        }
                        // parser.finish() is consulted only when the body ended without Done, so a
                        // stream that terminated normally never gets extra trailing events.
                        if (!terminated) {
                            for (event in parser.finish()) send(event)
                        }
                    } finally {
                        // finished is set before the watcher is cancelled, so the watcher's
                        // finally sees true and leaves the call alone. Cancelling the watcher is
                        // also required because channelFlow waits for its child coroutines, and
                        // the watcher would otherwise suspend forever.
                        finished.set(true)
                        cancellationWatcher.cancel()
                    }
                }
            } catch (e: Throwable) {
                // If the collector was cancelled, this throws CancellationException and hides the
                // IOException that call.cancel() caused.
                currentCoroutineContext().ensureActive()
                // Timeouts skip the cancelled-call check; SocketTimeoutException is itself an
                // InterruptedIOException.
                when (e) {
                    is CancellationException -> throw e
                    is SocketTimeoutException,
                    is InterruptedIOException -> throw HttpErrorClassifier.classifyThrowable(e)
                    else -> {
                        // Any other failure, including an AppError thrown above, is reported as
                        // Cancelled only when the call itself was cancelled, for example by the
                        // watcher. Otherwise it goes to classifyThrowable.
                        if (call.isCanceled()) {
                            throw AppError.Cancelled("请求已取消", e)
                        }
                        throw HttpErrorClassifier.classifyThrowable(e)
                    }
                }
            }
        }.flowOn(dispatchers.io)

    /**
     * One-shot chat that uses the same config-to-target mapping as streamChat.
     */
    override suspend fun complete(request: ChatRequest): ChatResult {
        val cfg = configProvider.getConfig()
        val modelId = request.model.ifBlank { cfg.defaultChatModel }
        val target = EndpointTarget(
            baseUrl = cfg.baseUrl,
            apiKey = cfg.apiKey,
            modelId = modelId,
            connectTimeoutMs = cfg.connectTimeoutSeconds * 1000L,
            readTimeoutMs = cfg.readTimeoutSeconds * 1000L,
            callTimeoutMs = cfg.callTimeoutSeconds * 1000L,
        )
        return completeOnTarget(target, request)
    }

    suspend fun completeOnTarget(target: EndpointTarget, request: ChatRequest): ChatResult =
        withContext(dispatchers.io) {
            // With stream = false, no event-stream Accept header is set and the body carries
            // "stream": false.
            val call = createChatCall(target, request, stream = false)
            call.executeCall { response ->
                ensureSuccess(response)
                // A missing body and an empty or whitespace-only body are treated the same and
                // raise a transient error.
                val raw = response.body?.string().orEmpty()
                if (raw.isBlank()) throw AppError.Transient("中转站返回空响应体")
                // An error object inside a 2xx body is still raised as an error by
                // parseChatCompletionResult.
                parseChatCompletionResult(raw)
            }
        }

    override suspend fun transcribe(audio: File, mime: String): String {
        val cfg = configProvider.getConfig()
        // A blank ASR model setting falls back to a fixed default id.
        val modelId = cfg.asrModel.ifBlank { "qwen-audio-3.0-asr-flash" }
        // ASR uses fixed 30 s read and 45 s call timeouts; only the connect timeout comes from
        // config.
        val target = EndpointTarget(
            baseUrl = cfg.baseUrl,
            apiKey = cfg.apiKey,
            modelId = modelId,
            connectTimeoutMs = cfg.connectTimeoutSeconds * 1000L,
            readTimeoutMs = 30_000L,
            callTimeoutMs = 45_000L,
        )
        return transcribeOnTarget(target, audio, mime)
    }

    suspend fun transcribeOnTarget(target: EndpointTarget, audio: File, mime: String): String =
        withContext(dispatchers.io) {
            // The base URL and key are checked before the file is wrapped or any request is built.
            val base = requireNormalizedBaseUrl(target.baseUrl)
            val apiKey = requireApiKey(target.apiKey)
            // An unparsable MIME string falls back to DEFAULT_AUDIO_MEDIA_TYPE. OkHttp streams the
            // file body instead of reading it into memory here.
            val requestBody = audio.asRequestBody(mime.toMediaTypeOrNull() ?: DEFAULT_AUDIO_MEDIA_TYPE)
            val multipart = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", audio.name, requestBody)
                .addFormDataPart("model", target.modelId)
                .build()
            val request = Request.Builder()
                .url("$base/audio/transcriptions")
                .header("Authorization", "Bearer $apiKey")
                .post(multipart)
                .build()
            val call = configuredClient(target).newCall(request)
            call.executeCall { response ->
                ensureSuccess(response)
                val raw = response.body?.string().orEmpty()
                if (raw.isBlank()) throw AppError.Transient("ASR 返回空响应")
                // Only the top-level "text" field is read. A JSON object without it yields an
                // empty string, and a body that is not a JSON object makes jsonObject throw, which
                // executeCall then classifies.
                json.parseToJsonElement(raw).jsonObject["text"]?.jsonPrimitive?.contentOrNull.orEmpty()
            }
        }

    override suspend fun speech(text: String): File {
        val cfg = configProvider.getConfig()
        // Blank TTS model and voice settings fall back to fixed default ids.
        val modelId = cfg.ttsModel.ifBlank { "qwen-audio-3.0-tts-plus" }
        val target = EndpointTarget(
            baseUrl = cfg.baseUrl,
            apiKey = cfg.apiKey,
            modelId = modelId,
            connectTimeoutMs = cfg.connectTimeoutSeconds * 1000L,
            readTimeoutMs = 30_000L,
            callTimeoutMs = 45_000L,
        )
        return speechOnTarget(target, text, cfg.ttsVoice.ifBlank { "longanhuan_v3.6" })
    }

    suspend fun speechOnTarget(target: EndpointTarget, text: String, voice: String = "longanhuan_v3.6"): File =
        withContext(dispatchers.io) {
            val base = requireNormalizedBaseUrl(target.baseUrl)
            val apiKey = requireApiKey(target.apiKey)
            // The JSON body carries only model, input and voice, and the text is sent exactly as
            // given.
            val body = buildJsonObject {
                put("model", target.modelId)
                put("input", text)
                put("voice", voice)
            }.toString()
            val request = Request.Builder()
                .url("$base/audio/speech")
                .header("Authorization", "Bearer $apiKey")
                .header("Accept", "audio/mpeg")
                .post(body.toRequestBody(JSON_MEDIA_TYPE_WITH_CHARSET))
                .build()
            val call = configuredClient(target).newCall(request)
            call.executeCall { response ->
                ensureSuccess(response)
                // bytes() reads the whole audio into memory; a null or zero-length body is a
                // transient error.
                val bytes = response.body?.bytes()
                if (bytes == null || bytes.isEmpty()) throw AppError.Transient("TTS 返回空音频")
                // The file extension comes from a case-sensitive substring match on Content-Type,
                // checked in this order. For example, "audio/ogg; codecs=opus" gives opus,
                // "audio/x-wav" gives wav, and a missing header gives mp3.
                val contentType = response.header("Content-Type").orEmpty()
                val ext = when {
                    contentType.contains("wav") -> "wav"
                    contentType.contains("aac") -> "aac"
                    contentType.contains("flac") -> "flac"
                    contentType.contains("opus") -> "opus"
                    contentType.contains("mpeg") || contentType.contains("mp3") -> "mp3"
                    contentType.contains("pcm") -> "pcm"
                    else -> "mp3"
                }
                // The file is written inside the executeCall block, while the response is still
                // open.
                return@executeCall writeAudioAtomically(bytes, ext)
            }
        }

    override suspend fun generateImage(
        prompt: String,
        size: String,
        complexity: String,
        onProgress: ((String) -> Unit)?,
    ): ByteArray {
        val cfg = configProvider.getConfig()
        // Image calls use a 120 s read and a 180 s call timeout; a blank image model setting falls
        // back to a fixed default id.
        val modelId = cfg.imageGenModel.ifBlank { "gpt-image-2.6-flare" }
        val target = EndpointTarget(
            baseUrl = cfg.baseUrl,
            apiKey = cfg.apiKey,
            modelId = modelId,
            connectTimeoutMs = cfg.connectTimeoutSeconds * 1000L,
            readTimeoutMs = 120_000L,
            callTimeoutMs = 180_000L,
        )
        return generateImageOnTarget(target, prompt, size, complexity, onProgress = onProgress)
    }

    /**
     * Generates one image and returns its bytes. It tries an asynchronous task first and falls
     * back to a single synchronous request only when shouldFallbackFromAsyncImage accepts the
     * submit failure.
     */
    suspend fun generateImageOnTarget(
        target: EndpointTarget,
        prompt: String,
        size: String = "1024x1024",
        complexity: String = "medium",
        pollIntervalMs: Long = 3000L,
        totalTimeoutMs: Long = RelayTimeoutsConfig().imageGenTimeoutMs,
        onProgress: ((String) -> Unit)? = null,
    ): ByteArray = withContext(dispatchers.io) {
        val base = requireNormalizedBaseUrl(target.baseUrl)
        val apiKey = requireApiKey(target.apiKey)
        // The prompt is trimmed before the empty check, so a whitespace-only prompt is rejected as
        // Content before any request is sent.
        val promptText = prompt.trim()
        if (promptText.isEmpty()) {
            throw AppError.Content("生图提示词为空")
        }

        // n is fixed at 1 and b64_json is requested, but both response readers still accept a url
        // in place of base64.
        val body = buildJsonObject {
            put("model", target.modelId)
            put("prompt", promptText)
            put("n", 1)
            put("size", size)
            put("response_format", "b64_json")
            put("complexity", complexity)
        }.toString()

        val syncRequest = Request.Builder()
            .url("$base/images/generations")
            .header("Authorization", "Bearer $apiKey")
            .header("Accept", "application/json")
            .post(body.toRequestBody(JSON_MEDIA_TYPE_WITH_CHARSET))
            .build()

        // newBuilder copies the sync request, so only the submit request carries X-Async and the
        // fallback sends the original without it.
        val asyncSubmitRequest = syncRequest.newBuilder().header("X-Async", "true").build()
        // runCatching also catches CancellationException, which is rethrown because
        // shouldFallbackFromAsyncImage returns false for anything but AppError.Content. Polling
        // runs in onSuccess, outside runCatching, so its failures never trigger the synchronous
        // fallback.
        runCatching { submitAsyncImageTask(target, asyncSubmitRequest) }
            .fold(
                onSuccess = { imageTaskId ->
                    pollAndDownloadAsyncImageTask(
                        target = target,
                        taskId = imageTaskId,
                        baseUrl = base,
                        apiKey = apiKey,
                        pollIntervalMs = pollIntervalMs,
                        totalTimeoutMs = totalTimeoutMs,
                        startedNanos = System.nanoTime(),
                        onProgress = onProgress,
                    )
                },
                onFailure = { throwable ->
                    when (throwable) {
                        is AsyncImagePostSubmitException -> throw throwable
                        else -> {
                            // Any other submit failure propagates unchanged, and no synchronous
                            // request is made.
                            if (!shouldFallbackFromAsyncImage(throwable)) throw throwable
                            executeSyncImageRequest(target, syncRequest)
                        }
                    }
                },
            )
    }

    override suspend fun editImage(
        prompt: String,
        images: List<ImageEditInput>,
        size: String,
        complexity: String,
        onProgress: ((String) -> Unit)?,
    ): ByteArray {
        val cfg = configProvider.getConfig()
        // Edits share the image timeouts and the default model with generation.
        val modelId = cfg.imageGenModel.ifBlank { "gpt-image-2.6-flare" }
        val target = EndpointTarget(
            baseUrl = cfg.baseUrl,
            apiKey = cfg.apiKey,
            modelId = modelId,
            connectTimeoutMs = cfg.connectTimeoutSeconds * 1000L,
            readTimeoutMs = 120_000L,
            callTimeoutMs = 180_000L,
        )
        return editImageOnTarget(target, prompt, images, size, complexity, onProgress = onProgress)
    }

    suspend fun editImageOnTarget(
        target: EndpointTarget,
        prompt: String,
        images: List<ImageEditInput>,
        size: String = "1024x1024",
        complexity: String = "medium",
        pollIntervalMs: Long = 3000L,
        totalTimeoutMs: Long = RelayTimeoutsConfig().imageGenTimeoutMs,
        onProgress: ((String) -> Unit)? = null,
    ): ByteArray = withContext(dispatchers.io) {
        val base = requireNormalizedBaseUrl(target.baseUrl)
        val apiKey = requireApiKey(target.apiKey)
        val promptText = prompt.trim()
        // Inputs with blank base64 are dropped before the count check, so a list of only blank
        // images fails with the reference-image error.
        val editImages = images.filter { it.base64Data.isNotBlank() }
        if (promptText.isEmpty()) throw AppError.Content("生图编辑提示词为空")
        if (editImages.isEmpty()) throw AppError.Content("至少需要一张参考图")

        val bodyJson = buildJsonObject {
            put("model", target.modelId)
            put("prompt", promptText)
            put("n", 1)
            put("size", size)
            put("complexity", complexity)
            // The body shape depends on the filtered count: one image uses flat image and
            // image_mime fields, while two or more use an images array of objects.
            if (editImages.size == 1) {
                val image = editImages.first()
                put("image", image.base64Data.trim())
                // A blank MIME type is sent as image/png.
                put("image_mime", image.mimeType.ifBlank { "image/png" })
            } else {
                putJsonArray("images") {
                    editImages.forEachIndexed { index, image ->
                        add(buildJsonObject {
                            put("base64", image.base64Data.trim())
                            put("mime", image.mimeType.ifBlank { "image/png" })
                            // Missing filenames come from the 1-based position and the MIME type.
                            // For example, the first of two jpeg images becomes image_1.jpg, and a
                            // blank MIME type gives image_N.png.
                            put("filename", image.fileName.ifBlank {
                                when {
                                    image.mimeType.contains("jpeg", true) -> "image_${index + 1}.jpg"
                                    image.mimeType.contains("webp", true) -> "image_${index + 1}.webp"
                                    else -> "image_${index + 1}.png"
                                }
                            })
                        })
                    }
                }
            }
        }.toString()

        // Kept as an unbuilt builder, so one JSON body serves both the async submit and the sync
        // fallback.
        val baseRequest = Request.Builder()
            .url("$base/images/edits")
            .header("Authorization", "Bearer $apiKey")
            .header("Accept", "application/json")
            .post(bodyJson.toRequestBody(JSON_MEDIA_TYPE_WITH_CHARSET))

        val asyncSubmitRequest = baseRequest.header("X-Async", "true").build()
        // As with generation, a poll or download failure is not caught here and never leads to a
        // synchronous retry.
        runCatching { submitAsyncImageTask(target, asyncSubmitRequest) }
            .fold(
                onSuccess = { imageTaskId ->
                    pollAndDownloadAsyncImageTask(
                        target = target,
                        taskId = imageTaskId,
                        baseUrl = base,
                        apiKey = apiKey,
                        pollIntervalMs = pollIntervalMs,
                        totalTimeoutMs = totalTimeoutMs,
                        startedNanos = System.nanoTime(),
                        onProgress = onProgress,
                    )
                },
                onFailure = { throwable ->
                    // Same fallback as generateImageOnTarget, with X-Async taken off the builder.
                    if (!shouldFallbackFromAsyncImage(throwable)) throw throwable
                    executeSyncImageRequest(target, baseRequest.removeHeader("X-Async").build())
                },
            )
    }

    /**
     * Submits an async image task and returns its id. It raises an error when the body is empty,
     * is not a JSON object, carries a non-null error field, or lacks a non-blank id. The error
     * field is classified with the actual HTTP status.
     */
    internal suspend fun submitAsyncImageTask(target: EndpointTarget, submitRequest: Request): String {
        val call = configuredClient(target).newCall(submitRequest)
        return call.executeCall { response ->
            ensureSuccess(response)
            val text = response.body?.string().orEmpty().trim()
            if (text.isEmpty()) throw AppError.Transient("异步生图提交返回空响应")
            // Valid JSON that is not an object also lands here, because jsonObject throws for
            // arrays and primitives.
            val root = runCatching { json.parseToJsonElement(text).jsonObject }
                .getOrElse { throw AppError.Content("异步生图响应格式异常") }
            val err = root["error"]
            if (err != null && err !is JsonNull) {
                throw HttpErrorClassifier.classifyErrorBody(response.code, text)
            }
            // A numeric id is accepted too, since asContentOrNull reads any JSON primitive as
            // text.
            root["id"]?.asContentOrNull()?.takeIf { it.isNotBlank() }
                ?: throw AppError.Content("异步生图响应缺少任务 id")
        }
    }

    /**
     * Polls the task until it finishes, fails or runs out of time, then returns decoded or
     * downloaded bytes. Poll and download failures are wrapped in AsyncImagePostSubmitException
     * with the task id, while cancellation passes through unwrapped.
     */
    internal suspend fun pollAndDownloadAsyncImageTask(
        target: EndpointTarget,
        taskId: String,
        baseUrl: String,
        apiKey: String,
        pollIntervalMs: Long,
        totalTimeoutMs: Long,
        startedNanos: Long,
        onProgress: ((String) -> Unit)?,
    ): ByteArray {
        while (true) {
            currentCoroutineContext().ensureActive()
            // Elapsed time is measured from startedNanos, which both callers take right after the
            // submit returns, so submit time does not count against totalTimeoutMs.
            val elapsedMs = (System.nanoTime() - startedNanos) / 1_000_000
            val remainingMs = totalTimeoutMs - elapsedMs
            // The budget is checked only before each wait; a poll already sent is bounded by its
            // own timeouts instead.
            if (remainingMs <= 0) {
                throw AsyncImagePostSubmitException(
                    taskId,
                    AppError.Transient("生成效果图超时（>${totalTimeoutMs / 1000}s），请稍后重试"),
                )
            }
            // Reported before every wait, so the first message shows 0 s waited.
            onProgress?.invoke("正在生成效果图（已等待 ${elapsedMs / 1000}s）…")
            // Example: with pollIntervalMs 3000, totalTimeoutMs 10000 and 8500 ms elapsed, the
            // wait is min(3000, 1500) = 1500 ms. Intervals below 200 ms are raised to 200.
            delay(minOf(pollIntervalMs.coerceAtLeast(200), remainingMs))
            // The remaining time is recomputed after the wait and floored at one second. In the
            // example above it is about 0 and becomes 1000, so the last poll still gets a usable
            // timeout.
            val pollTimeoutMs = (totalTimeoutMs - (System.nanoTime() - startedNanos) / 1_000_000).coerceAtLeast(1_000)
            // Per-poll read and call timeouts are the smaller of the target's value and the
            // remaining time; for example, a 120000 ms read timeout with 20000 ms left becomes
            // 20000.
            val pollTarget = target.copy(
                readTimeoutMs = minOf(target.readTimeoutMs, pollTimeoutMs),
                callTimeoutMs = minOf(target.callTimeoutMs, pollTimeoutMs),
            )
            val request = Request.Builder()
                .url("$baseUrl/images/tasks/$taskId")
                .header("Authorization", "Bearer $apiKey")
                .get()
                .build()
            val call = configuredClient(pollTarget).newCall(request)
            // null means the task is still pending; otherwise (bytes, null) or (null, downloadUrl).
            val result = try {
                call.executeCall<Pair<ByteArray?, String?>?> { response ->
                    ensureSuccess(response)
                    val text = response.body?.string().orEmpty().trim()
                    val root = runCatching { json.parseToJsonElement(text).jsonObject }
                        .getOrElse { throw AppError.Content("查询生图任务返回格式异常") }
                    // Status is compared lowercased; a missing or unrecognized status counts as
                    // still pending.
                    val status = root["status"]?.asContentOrNull()?.lowercase().orEmpty()
                    when (status) {
                        "completed", "succeeded" -> {
                            // A top-level image_url wins over data[0].url, and data is taken from
                            // result.data before the top-level data.
                            val directUrl = root["image_url"]?.asContentOrNull()?.trim()?.takeIf { it.isNotEmpty() }
                            val resultObject = root["result"] as? JsonObject
                            val data = resultObject?.get("data") ?: root["data"]
                            val first = (data as? JsonArray)?.firstOrNull() as? JsonObject
                            val url = directUrl
                                ?: first?.get("url")?.asContentOrNull()?.trim()
                            val b64 = first?.get("b64_json")?.asContentOrNull()?.trim()
                            // Inline base64 is preferred over a URL when both are present.
                            when {
                                !b64.isNullOrEmpty() -> decodeBase64Image(b64) to null
                                !url.isNullOrEmpty() -> null to url
                                else -> throw AppError.Content("生图任务已完成但缺少图片链接")
                            }
                        }
                        "failed", "error", "cancelled" ->
                            throw HttpErrorClassifier.classifyErrorBody(200, text)
                        else -> null
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                throw AsyncImagePostSubmitException(taskId, e)
            }
            // Still pending: loop back to the budget check and wait again.
            if (result == null) continue
            // Inline base64 is already decoded, so no download is needed.
            result.first?.let { return it }
            val downloadUrl = result.second ?: throw AppError.Content("生图结果缺少下载链接")
            // The download uses pollTarget, so it is also bounded by the remaining budget, clamped
            // to at least one second.
            onProgress?.invoke("正在下载高清效果图…")
            return try {
                downloadImageBytes(pollTarget, downloadUrl)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                throw AsyncImagePostSubmitException(taskId, e)
            }
        }
    }

    /**
     * Sends the plain image request, reads the first data entry and returns its decoded base64 or
     * downloads its url. The download runs outside executeCall, so the first response is closed
     * before the second request starts.
     */
    internal suspend fun executeSyncImageRequest(target: EndpointTarget, request: Request): ByteArray {
        val call = configuredClient(target).newCall(request)
        val result = call.executeCall<Pair<ByteArray?, String?>> { response ->
            ensureSuccess(response)
            val text = response.body?.string().orEmpty().trim()
            if (text.isEmpty()) throw AppError.Transient("生图接口返回空响应体")
            val root = runCatching { json.parseToJsonElement(text).jsonObject }
                .getOrElse { throw AppError.Content("生图响应格式异常：期望 JSON 对象") }
            // A non-null error field raises a classified error even on a 2xx status.
            if (root["error"] != null && root["error"] !is JsonNull) {
                throw HttpErrorClassifier.classifyErrorBody(response.code, text)
            }
            val first = (root["data"] as? JsonArray)?.firstOrNull() as? JsonObject
                ?: throw AppError.Content("生图响应缺少 data 列表")
            val b64 = first["b64_json"]?.asContentOrNull()?.trim()
            val url = first["url"]?.asContentOrNull()?.trim()
            when {
                !b64.isNullOrEmpty() -> decodeBase64Image(b64) to null
                !url.isNullOrEmpty() -> null to url
                else -> throw AppError.Content("生图响应缺少图片数据（b64_json / url）")
            }
        }
        result.first?.let { return it }
        val downloadUrl = result.second ?: throw AppError.Content("生图响应缺少下载链接")
        return downloadImageBytes(target, downloadUrl)
    }

    /**
     * Fetches image bytes with the target's timeouts and without an Authorization header.
     */
    private suspend fun downloadImageBytes(target: EndpointTarget, url: String): ByteArray {
        // Relative links are resolved against the relay root, without the /v1 suffix.
        val resolved = if (url.startsWith("/")) {
            // Example: a base ending in /api normalizes to .../api/v1 and loses /v1 again, so
            // "/files/a.png" resolves to .../api/files/a.png.
            val relayBase = requireNormalizedBaseUrl(target.baseUrl)
                .removeSuffix("/v1")
                .trimEnd('/')
            "$relayBase$url"
        } else url
        val req = Request.Builder().url(resolved).get().build()
        return configuredClient(target).newCall(req).executeCall { resp ->
            ensureSuccess(resp)
            // A null or empty body is a transient error.
            val bytes = resp.body?.bytes()
            if (bytes == null || bytes.isEmpty()) {
                throw AppError.Transient("下载生成示意图返回空数据")
            }
            bytes
        }
    }

    /**
     * Accepts raw base64 or a data URI; for a data URI, everything after the first comma is the
     * payload.
     */
    private fun decodeBase64Image(b64: String): ByteArray {
        val payload = if (b64.startsWith("data:", ignoreCase = true) && b64.contains(",")) {
            b64.substringAfter(',')
        } else b64
        // Whitespace, including line breaks, is removed first because the basic java.util.Base64
        // decoder rejects it.
        val normalized = payload.replace(Regex("\\s+"), "")
        // Invalid base64 and a payload that decodes to zero bytes both raise the same Content
        // error.
        val bytes = runCatching { Base64.getDecoder().decode(normalized) }.getOrNull()
        if (bytes == null || bytes.isEmpty()) {
            throw AppError.Content("生图返回 Base64 数据无效")
        }
        return bytes
    }

    /**
     * Decides whether a failed async submit may fall back to the sync request. Only
     * AppError.Content qualifies, matched on its lowercased message text, so cancellation and any
     * other error type never fall back.
     */
    internal fun shouldFallbackFromAsyncImage(t: Throwable): Boolean {
        if (t !is AppError.Content) return false
        val lower = t.message.orEmpty().lowercase()
        return "async image tasks are not enabled" in lower ||
            "http 404" in lower ||
            "http 405" in lower ||
            "http 501" in lower
    }

    /**
     * Builds the chat call after checking the base URL, key and model. The model comes from the
     * target, else from the request, and is trimmed. The stream flag sets both the JSON stream
     * field and the event-stream Accept header.
     */
    private fun createChatCall(
        target: EndpointTarget,
        request: ChatRequest,
        stream: Boolean,
    ): Call {
        val baseUrl = requireNormalizedBaseUrl(target.baseUrl)
        val apiKey = requireApiKey(target.apiKey)
        val modelId = target.modelId.ifBlank { request.model }.trim()
        if (modelId.isEmpty()) {
            throw AppError.Content("未指定模型 ID，请在管理员设置中配置模型")
        }
        val body = buildChatRequestJson(request, modelId, stream, target.preferMaxCompletionTokens)
        val httpRequest = Request.Builder()
            .url("$baseUrl/chat/completions")
            .header("Authorization", "Bearer $apiKey")
            .apply {
                if (stream) header("Accept", "text/event-stream")
            }
            .post(body.toString().toRequestBody(JSON_MEDIA_TYPE_WITH_CHARSET))
            .build()
        return configuredClient(target).newCall(httpRequest)
    }

    /**
     * Derives a client with per-target timeouts; newBuilder shares the base client's connection
     * pool and dispatcher. Connect and read are floored at 1000 ms, and the call timeout is only
     * kept non-negative, where 0 means no overall limit in OkHttp. Example: readTimeoutMs 500
     * becomes 1000, and callTimeoutMs -1 becomes 0.
     */
    internal fun configuredClient(target: EndpointTarget): OkHttpClient {
        val connectMs = target.connectTimeoutMs.coerceAtLeast(1_000)
        val readMs = target.readTimeoutMs.coerceAtLeast(1_000)
        val callMs = target.callTimeoutMs.coerceAtLeast(0)
        return httpClient.newBuilder()
            .connectTimeout(connectMs, TimeUnit.MILLISECONDS)
            .readTimeout(readMs, TimeUnit.MILLISECONDS)
            .callTimeout(callMs, TimeUnit.MILLISECONDS)
            .build()
    }

    /**
     * Suspends until OkHttp's asynchronous callback fires, and cancelling the coroutine cancels
     * the call. A response delivered to the caller belongs to it and must be closed by it.
     */
    private suspend fun Call.await(): Response = suspendCancellableCoroutine { cont ->
        cont.invokeOnCancellation { runCatching { cancel() } }
        enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // After cancellation the continuation has already completed with
                // CancellationException, so a late failure is dropped.
                if (cont.isCancelled) return
                cont.resumeWithException(e)
            }

            override fun onResponse(call: Call, response: Response) {
                // No caller will receive this response, so it is closed here to release the
                // connection.
                if (cont.isCancelled) {
                    runCatching { response.close() }
                    return
                }
                cont.resume(response)
            }
        })
    }

    /**
     * Runs block against the response and closes it afterward. Failures map as in the stream path:
     * a cancelled coroutine rethrows, timeouts go straight to HttpErrorClassifier, and other
     * errors, including AppError thrown by block, become Cancelled when the call was cancelled and
     * are classified otherwise.
     */
    internal suspend fun <T> Call.executeCall(block: (Response) -> T): T {
        return try {
            await().use { response ->
                coroutineScope { block(response) }
            }
        } catch (e: Throwable) {
            // Checked first, so an IOException caused by coroutine cancellation surfaces as
            // cancellation rather than as a network error.
            currentCoroutineContext().ensureActive()
            when (e) {
                is CancellationException -> throw e
                is SocketTimeoutException,
                is InterruptedIOException -> throw HttpErrorClassifier.classifyThrowable(e)
                else -> {
                    if (isCanceled()) {
                        throw AppError.Cancelled("请求已取消", e)
                    }
                    throw HttpErrorClassifier.classifyThrowable(e)
                }
            }
        }
    }

    /**
     * A distinct JVM name is needed because this function and the Call.executeCall extension would
     * both compile to executeCall(Call, Function1).
     */
    @JvmName("executeCallOf")
    internal suspend fun <T> executeCall(call: Call, block: (Response) -> T): T = call.executeCall(block)

    /**
     * Same reason: the extension and ensureSuccess(Response) would share one JVM signature.
     */
    @JvmName("ensureSuccessOf")
    internal fun Response.ensureSuccess() = ensureSuccess(this)

    /**
     * Throws the classified HTTP error for any non-2xx status, logging the status code and method
     * but not the body.
     */
    internal fun ensureSuccess(response: Response) {
        if (!response.isSuccessful) {
            // peekBody copies at most 16 KiB without consuming the body, so the preview stays
            // bounded even for large error pages.
            val bodyPreview = response.peekBody(16 * 1024).string()
            // Only an integer-seconds value is parsed; the HTTP-date form of Retry-After yields
            // null.
            val retryAfter = response.header("Retry-After")?.toLongOrNull()
            val error = HttpErrorClassifier.classifyHttpStatus(
                response.code,
                bodyPreview,
                retryAfter,
            )
            logger?.w(
                "OpenAiCompatClient",
                "HTTP ${response.code} ${response.request.method}: ${error.message}",
            )
            throw error
        }
    }

    /**
     * Normalizes the URL and requires an http or https scheme, ignoring case. Example: "host/api"
     * normalizes to "host/api/v1" and is then rejected for lacking a scheme.
     */
    internal fun requireNormalizedBaseUrl(rawUrl: String): String {
        val base = normalizeOpenAiBaseUrl(rawUrl)
        if (base.isEmpty()) {
            throw AppError.Content("请先在管理员设置中填写中转站 Base URL")
        }
        if (!base.startsWith("http://", ignoreCase = true) &&
            !base.startsWith("https://", ignoreCase = true)
        ) {
            throw AppError.Content("中转站 Base URL 必须以 http:// 或 https:// 开头")
        }
        return base
    }

    /**
     * Trims the key; a blank key raises AppError.Auth rather than a Content error.
     */
    internal fun requireApiKey(rawKey: String): String {
        val key = rawKey.trim()
        if (key.isEmpty()) {
            throw AppError.Auth("未配置中转站 API Key，请在管理员页填写")
        }
        return key
    }

    /**
     * Builds the chat body. extraBody is written first, so any key written later, such as model,
     * stream or temperature, overrides a same-named extra entry. An extra key keeps its value when
     * the later field is absent, for example a null temperature.
     */
    internal fun buildChatRequestJson(
        request: ChatRequest,
        effectiveModel: String,
        stream: Boolean,
        preferMaxCompletionTokens: Boolean = false,
    ): JsonObject = buildJsonObject {
        for ((key, value) in request.extraBody) {
            put(key, value)
        }
        put("model", effectiveModel)
        put("stream", stream)
        // stream_options is sent only for streaming requests that ask for usage.
        if (stream && request.includeUsage) {
            putJsonObject("stream_options") {
                put("include_usage", true)
            }
        }
        // A blank reasoning effort is left out rather than sent empty.
        request.reasoningEffort?.takeIf { it.isNotBlank() }?.let { put("reasoning_effort", it) }
        request.temperature?.let { put("temperature", it) }
        // The token limit goes under exactly one of two names, chosen by the target's
        // preferMaxCompletionTokens flag.
        request.maxTokens?.let {
            if (preferMaxCompletionTokens) put("max_completion_tokens", it)
            else put("max_tokens", it)
        }
        // tool_choice is written only when tools are present, so a choice without tools is
        // dropped.
        if (request.tools.isNotEmpty()) {
            putJsonArray("tools") {
                for (tool in request.tools) {
                    add(buildJsonObject {
                        put("type", "function")
                        putJsonObject("function") {
                            put("name", tool.name)
                            put("description", tool.description)
                            put("parameters", tool.parameters)
                        }
                    })
                }
            }
            request.toolChoice?.let { put("tool_choice", it) }
        }
        // messages is always written, even as an empty array.
        putJsonArray("messages") {
            for (message in request.messages) {
                add(serializeMessage(message))
            }
        }
    }

    /**
     * Serializes one message. Content is chosen in this order: a parts array when parts exist,
     * then the text content, then JSON null for an assistant message that only carries tool calls,
     * and otherwise an empty string.
     */
    private fun serializeMessage(msg: ChatMessage): JsonObject = buildJsonObject {
        put("role", msg.role.wireName)
        // A blank name or tool_call_id is omitted.
        msg.name?.takeIf { it.isNotBlank() }?.let { put("name", it) }
        msg.toolCallId?.takeIf { it.isNotBlank() }?.let { put("tool_call_id", it) }
        when {
            msg.parts.isNotEmpty() -> putJsonArray("content") {
                for (part in msg.parts) {
                    add(serializeContentPart(part))
                }
            }
            msg.content != null -> put("content", msg.content)
            msg.role == ChatRole.ASSISTANT && msg.toolCalls.isNotEmpty() -> put("content", JsonNull)
            else -> put("content", "")
        }
        // tool_calls is written independently of the content choice, so an assistant message can
        // carry both text and calls.
        if (msg.toolCalls.isNotEmpty()) {
            putJsonArray("tool_calls") {
                for (call in msg.toolCalls) {
                    add(buildJsonObject {
                        put("id", call.id)
                        put("type", call.type)
                        putJsonObject("function") {
                            put("name", call.name)
                            put("arguments", call.arguments)
                        }
                    })
                }
            }
        }
    }

    /**
     * Maps each part to a typed content object. Both image variants use the image_url shape, with
     * base64 images sent as the data URI from toDataUri, and detail is included only when set.
     */
    private fun serializeContentPart(part: MessageContentPart): JsonObject = buildJsonObject {
        when (part) {
            is MessageContentPart.Text -> {
                put("type", "text")
                put("text", part.text)
            }
            is MessageContentPart.ImageBase64 -> {
                put("type", "image_url")
                putJsonObject("image_url") {
                    put("url", part.toDataUri())
                    part.detail?.let { put("detail", it) }
                }
            }
            is MessageContentPart.ImageUrl -> {
                put("type", "image_url")
                putJsonObject("image_url") {
                    put("url", part.url)
                    part.detail?.let { put("detail", it) }
                }
            }
        }
    }

    /**
     * Parses a non-streamed completion, or a JSON body returned for a streaming request. Only the
     * first choice is read, and a missing choices array gives empty content and no tool calls
     * rather than an error. An error field is classified with status 200.
     */
    internal fun parseChatCompletionResult(rawJson: String): ChatResult {
        val root = runCatching { json.parseToJsonElement(rawJson).jsonObject }
            .getOrElse { throw AppError.Content("模型响应格式异常：期望 JSON 对象") }
        val error = root["error"]
        if (error != null && error !is JsonNull) {
            throw HttpErrorClassifier.classifyErrorBody(200, rawJson)
        }
        val choice = (root["choices"] as? JsonArray)?.firstOrNull() as? JsonObject
        val finishReason = choice?.get("finish_reason")?.asContentOrNull()
        val message = choice?.get("message") as? JsonObject
        val rawContent = extractMessageContent(message)
        // stripThinkTags splits the raw content into the text kept as content and an inline
        // reasoning part, which is used below as a fallback.
        val (cleanedContent, inlineReasoning) = ThinkTagStreamFilter.stripThinkTags(rawContent)
        // reasoning_content wins over reasoning. If the chosen explicit value is empty, the inline
        // reasoning is used, and a final empty string becomes null.
        val explicitReasoning = message?.get("reasoning_content")?.asContentOrNull()
            ?: message?.get("reasoning")?.asContentOrNull()
        val reasoning = explicitReasoning?.takeIf { it.isNotEmpty() } ?: inlineReasoning
        val toolCalls = extractMessageToolCalls(message)
        val usage = root["usage"] as? JsonObject
        // Token counts accept both the prompt/completion and the input/output names, and default
        // to 0.
        val promptTokens = usage?.get("prompt_tokens")?.asIntOrNull()
            ?: usage?.get("input_tokens")?.asIntOrNull() ?: 0
        val completionTokens = usage?.get("completion_tokens")?.asIntOrNull()
            ?: usage?.get("output_tokens")?.asIntOrNull() ?: 0
        return ChatResult(
            content = cleanedContent,
            reasoning = reasoning?.takeIf { it.isNotEmpty() },
            toolCalls = toolCalls,
            finishReason = finishReason,
            promptTokens = promptTokens,
            completionTokens = completionTokens,
            model = root["model"]?.asContentOrNull(),
        )
    }

    /**
     * String content is used as is. Array content joins each object's text field with no separator
     * and skips entries without text; for example, text "a", an image part, then text "b" gives
     * "ab". Null or missing content gives an empty string.
     */
    private fun extractMessageContent(message: JsonObject?): String {
        val content = message?.get("content") ?: return ""
        return when (content) {
            is JsonNull -> ""
            is JsonPrimitive -> content.contentOrNull.orEmpty()
            is JsonArray -> content.mapNotNull { el ->
                (el as? JsonObject)?.get("text")?.asContentOrNull()
            }.joinToString("")
            else -> ""
        }
    }

    /**
     * Entries that are not objects, or that lack a function object or name, are skipped. A missing
     * id becomes call_<index> from the position in the original array, so a third entry without an
     * id is call_2 even if an earlier entry was skipped. type defaults to function, and missing
     * arguments to an empty string.
     */
    private fun extractMessageToolCalls(message: JsonObject?): List<ToolCall> {
        val array = message?.get("tool_calls") as? JsonArray ?: return emptyList()
        return array.mapIndexedNotNull { index, el ->
            val obj = el as? JsonObject ?: return@mapIndexedNotNull null
            val fn = obj["function"] as? JsonObject ?: return@mapIndexedNotNull null
            val name = fn["name"]?.asContentOrNull() ?: return@mapIndexedNotNull null
            val arguments = fn["arguments"]?.asContentOrNull().orEmpty()
            val id = obj["id"]?.asContentOrNull() ?: "call_$index"
            val type = obj["type"]?.asContentOrNull() ?: "function"
            ToolCall(id = id, name = name, arguments = arguments, type = type)
        }
    }

    /**
     * Replays a complete result in stream order: reasoning, text, one ToolCallDelta per call with
     * its list index, usage only when a count is positive, and Done always last with the finish
     * reason.
     */
    private fun ChatResult.toStreamEvents(): List<StreamEvent> = buildList {
        reasoning?.takeIf { it.isNotEmpty() }?.let { add(StreamEvent.ReasoningDelta(it)) }
        if (content.isNotEmpty()) add(StreamEvent.TextDelta(content))
        toolCalls.forEachIndexed { index, call ->
            add(
                StreamEvent.ToolCallDelta(
                    index,
                    call.id,
                    call.name,
                    call.arguments,
                ),
            )
        }
        if (promptTokens > 0 || completionTokens > 0) {
            add(StreamEvent.Usage(promptTokens, completionTokens))
        }
        add(StreamEvent.Done(finishReason))
    }

    /**
     * Writes to a .tmp sibling and renames it into place; when renameTo fails, the temp file is
     * copied over the target and deleted. The directory is created on demand, and names combine
     * the current millis and ttsSeq, as in tts_<millis>_3.mp3.
     */
    internal fun writeAudioAtomically(bytes: ByteArray, extension: String): File {
        if (!ttsOutputDir.exists()) ttsOutputDir.mkdirs()
        val seq = ttsSeq.incrementAndGet()
        val target = File(ttsOutputDir, "tts_${System.currentTimeMillis()}_$seq.$extension")
        val tmp = File(ttsOutputDir, "tts_${System.currentTimeMillis()}_$seq.$extension.tmp")
        tmp.writeBytes(bytes)
        if (!tmp.renameTo(target)) {
            tmp.copyTo(target, overwrite = true)
            tmp.delete()
        }
        return target
    }

    /**
     * Reads any JSON primitive as its text, so numbers and booleans come back as strings. Null,
     * objects and arrays give null, because jsonPrimitive throws for non-primitives.
     */
    internal fun JsonElement.asContentOrNull(): String? =
        when (this) {
            is JsonNull -> null
            else -> runCatching { jsonPrimitive.contentOrNull }.getOrNull()
        }

    /**
     * Same pattern for integers: null, non-primitives and values that do not parse as Int give
     * null.
     */
    private fun JsonElement.asIntOrNull(): Int? =
        when (this) {
            is JsonNull -> null
            else -> runCatching { jsonPrimitive.intOrNull }.getOrNull()
        }

    companion object {
        /**
         * Compared with the lowercased type/subtype of the response, without parameters.
         */
        private const val JSON_MEDIA_TYPE = "application/json"
        /**
         * Media type for every JSON request body this class sends.
         */
        internal val JSON_MEDIA_TYPE_WITH_CHARSET =
            "application/json; charset=utf-8".toMediaType()
        /**
         * Fallback when a caller's MIME string cannot be parsed.
         */
        internal val DEFAULT_AUDIO_MEDIA_TYPE = "audio/mp4".toMediaType()
    }
}
