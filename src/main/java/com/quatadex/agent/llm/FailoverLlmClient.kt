/*
 * Sends chat, speech-to-text, text-to-speech, image generation and image editing requests through
 * relay hosts, trying more than one candidate when a call fails. Chat calls resolve candidate
 * model routes from the config, let the circuit breaker order them, pick a reasoning effort, and
 * run the failover helpers while holding one rate-limiter permit. Speech and image calls take the
 * channel, key, model and voice of their own group, with blank group models falling back to the
 * default config, and go through executeOnHosts. That method checks the key, orders hosts with
 * hostSelector and tries them inside a single permit. Each public method reads the config at the
 * start, and reportRouteFailure passes route failures to the circuit breaker, which uses them when
 * it orders routes for later calls.
 */
package com.quatadex.agent.llm

import com.quatadex.agent.core.common.AppError
import com.quatadex.agent.core.common.Clock
import com.quatadex.agent.core.common.DefaultDispatchersProvider
import com.quatadex.agent.core.common.DispatchersProvider
import com.quatadex.agent.core.common.SystemWallClock
import com.quatadex.agent.core.settings.ChatModelRoute
import com.quatadex.agent.core.settings.RelayTimeoutsConfig
import com.quatadex.agent.llm.dto.ChatRequest
import com.quatadex.agent.llm.dto.ChatResult
import com.quatadex.agent.llm.dto.RequestPriority
import java.io.File
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * 中转站故障转移客户端：聊天按熔断器排序后的模型路由发送，
 * 对 ASR / TTS / 出图按各自分组配置的渠道、模型、音色与 API Key 路由（分组未配置模型时回退到默认配置）。
 */
class FailoverLlmClient(
    internal val httpClient: OpenAiCompatClient,
    private val configProvider: LlmConfigProvider,
    internal val hostSelector: RelayHostSelector = RelayHostSelector(),
    internal val circuitBreaker: RelayCircuitBreaker = RelayCircuitBreaker(),
    private val rateLimiter: RelayRateLimiter = RelayRateLimiter(),
    internal val compatAdapter: ChatRequestCompatAdapter = ChatRequestCompatAdapter(),
    private val dispatchers: DispatchersProvider = DefaultDispatchersProvider(),
    internal val clock: Clock = SystemWallClock,
) : LlmClient {

    /**
     * The flow is cold, so the config is read and routes are resolved each time the flow is
     * collected, not when streamChat is called. flowOn moves the permit wait and all upstream work
     * onto the io dispatcher.
     */
    override fun streamChat(request: ChatRequest): Flow<StreamEvent> = flow {
        val config = configProvider.getConfig()
        val timeouts = config.routing.timeouts
        val routes = resolveChatRoutes(config, request)
        // The last argument is false only for BACKGROUND requests. FOREGROUND and any other
        // priority pass true.
        val orderedRoutes = circuitBreaker.orderedRoutes(
            routes,
            clock.nowMillis(),
            request.priority != RequestPriority.BACKGROUND,
        )
        // A non-null effort on the request wins. Otherwise the active profile's effort is used,
        // and a blank value becomes "low". For example, a null request effort with a profile
        // effort of "" gives "low".
        val reasoningEffort = request.reasoningEffort
            ?: config.routing.activeProfile().reasoningEffort.ifBlank { "low" }
        // emitAll runs inside the permit, so the permit is held until the whole stream finishes,
        // fails or is cancelled by the collector, not just until the first event.
        rateLimiter.withPermit(request.priority) {
            emitAll(streamChatBlock(
                orderedRoutes = orderedRoutes,
                config = config,
                request = request,
                effectiveReasoningEffort = reasoningEffort,
                timeouts = timeouts,
            ))
        }
    }.flowOn(dispatchers.io)

    /**
     * Does the same preparation as streamChat but suspends for one aggregated result. The route
     * ordering and effort fallback are identical.
     */
    override suspend fun complete(request: ChatRequest): ChatResult {
        val config = configProvider.getConfig()
        val timeouts = config.routing.timeouts
        val routes = resolveChatRoutes(config, request)
        val orderedRoutes = circuitBreaker.orderedRoutes(
            routes,
            clock.nowMillis(),
            request.priority != RequestPriority.BACKGROUND,
        )
        val reasoningEffort = request.reasoningEffort
            ?: config.routing.activeProfile().reasoningEffort.ifBlank { "low" }
        // The permit covers the whole failover loop, so every retry across routes runs under one
        // permit.
        return rateLimiter.withPermit(request.priority) {
            completeWithFailover(
                orderedRoutes = orderedRoutes,
                config = config,
                request = request,
                effectiveReasoningEffort = reasoningEffort,
                timeouts = timeouts,
            )
        }
    }

    /**
     * Always runs at FOREGROUND priority. The key comes from the ASR channel, and a blank group
     * model falls back to config.asrModel.
     */
    override suspend fun transcribe(audio: File, mime: String): String {
        val config = configProvider.getConfig()
        val asrChannelId = config.routing.asrChannelId
        val apiKey = config.resolveChannelApiKey(asrChannelId)
        val model = config.routing.asrModelId
            .ifBlank { config.asrModel }
        val timeouts = config.routing.timeouts
        return executeOnHosts(
            priority = RequestPriority.FOREGROUND,
            hosts = resolveHostsForChannel(config, asrChannelId),
            apiKey = apiKey,
            block = { host ->
                transcribeWithKey(
                    host = host,
                    apiKey = apiKey,
                    modelId = model,
                    audio = audio,
                    mime = mime,
                    timeouts = timeouts,
                )
            },
        )
    }

    override suspend fun speech(text: String): File {
        val config = configProvider.getConfig()
        val ttsChannelId = config.routing.ttsChannelId
        val apiKey = config.resolveChannelApiKey(ttsChannelId)
        // The model and the voice fall back to the defaults independently. A group can set only a
        // voice and still use the default TTS model.
        val model = config.routing.ttsModelId.ifBlank { config.ttsModel }
        val voice = config.routing.ttsVoice.ifBlank { config.ttsVoice }
        val timeouts = config.routing.timeouts
        // When SpeechCall returns null, the block throws AppError.Transient, so an empty result is
        // reported as a failure for that host.
        return executeOnHosts(
            priority = RequestPriority.FOREGROUND,
            hosts = resolveHostsForChannel(config, ttsChannelId),
            apiKey = apiKey,
            block = { host ->
                SpeechCall(
                    apiKey = apiKey,
                    modelId = model,
                    text = text,
                    voice = voice,
                    timeouts = timeouts,
                    owner = this,
                )(host) ?: throw AppError.Transient("TTS 返回空音频")
            },
        )
    }

    override suspend fun generateImage(
        prompt: String,
        size: String,
        complexity: String,
        onProgress: ((String) -> Unit)?,
    ): ByteArray {
        val config = configProvider.getConfig()
        val imageGenChannelId = config.routing.imageGenChannelId
        val apiKey = config.resolveChannelApiKey(imageGenChannelId)
        val model = config.routing.imageGenModelId
            .ifBlank { config.imageGenModel }
        val timeouts = config.routing.timeouts
        // When GenerateImageCall returns null, the block throws AppError.Content.
        return executeOnHosts(
            priority = RequestPriority.FOREGROUND,
            hosts = resolveHostsForChannel(config, imageGenChannelId),
            apiKey = apiKey,
            block = { host ->
                GenerateImageCall(
                    apiKey = apiKey,
                    modelId = model,
                    timeouts = timeouts,
                    prompt = prompt,
                    size = size,
                    complexity = complexity,
                    onProgress = onProgress,
                    config = config,
                    owner = this,
                )(host) ?: throw AppError.Content("生图响应缺少图片数据")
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
        // Uses the same image-generation channel, key and model fallback as generateImage.
        val config = configProvider.getConfig()
        val imageGenChannelId = config.routing.imageGenChannelId
        val apiKey = config.resolveChannelApiKey(imageGenChannelId)
        val model = config.routing.imageGenModelId
            .ifBlank { config.imageGenModel }
        val timeouts = config.routing.timeouts
        return executeOnHosts(
            priority = RequestPriority.FOREGROUND,
            hosts = resolveHostsForChannel(config, imageGenChannelId),
            apiKey = apiKey,
            block = { host ->
                editImageOnHost(
                    host = host,
                    apiKey = apiKey,
                    modelId = model,
                    timeouts = timeouts,
                    prompt = prompt,
                    images = images,
                    size = size,
                    complexity = complexity,
                    onProgress = onProgress,
                    config = config,
                )
            },
        )
    }

    /**
     * 输出类（ASR / TTS / 出图）的入口：校验 API Key，经 hostSelector 排序候选中转站节点，
     * 再在一次限流 permit 内遍历全部候选。
     */
    private suspend fun <T> executeOnHosts(
        priority: RequestPriority,
        hosts: List<String>,
        apiKey: String,
        block: suspend (String) -> T,
    ): T {
        // The key check comes before host ordering and before taking a permit, so a missing key
        // fails at once without waiting in the rate limiter.
        if (apiKey.isBlank()) throw AppError.Auth("尚未配置对应功能分组的 API Key，请在隐藏管理员设置中填写")
        val candidates = hostSelector.orderedCandidates(hosts, clock.nowMillis())
        // An empty candidate list is also rejected before any permit is taken.
        if (candidates.isEmpty()) throw AppError.Content("未配置中转站节点地址")
        return rateLimiter.withPermit(priority) {
            executeOnHostsRoute(
                orderedHosts = candidates,
                block = block,
            )
        }
    }

    internal suspend fun collectStreamWithWatchdog(
        target: EndpointTarget,
        request: ChatRequest,
        timeouts: RelayTimeoutsConfig,
        onEvent: suspend (StreamEvent) -> Unit,
    ) {
        // coroutineScope makes this call return only after every coroutine started inside it has
        // completed or been cancelled. A failure in any of them cancels the rest and is rethrown
        // here.
        coroutineScope {
            streamWithWatchdog(
                client = this@FailoverLlmClient,
                target = target,
                request = request,
                timeouts = timeouts,
                onEvent = onEvent,
            )
        }
    }

    private fun resolveChatRoutes(
        config: LlmConfig,
        request: ChatRequest,
    ): List<ChatModelRoute> {
        // An explicit model picks the enabled routes of the active profile whose modelId equals
        // the trimmed request model, ignoring case.
        if (request.model.isNotBlank()) {
            val explicitRoutes = config.routing.activeProfile().routes
                .filter { it.enabled && it.modelId.equals(request.model.trim(), ignoreCase = true) }
            if (explicitRoutes.isNotEmpty()) return explicitRoutes
            // When no route matches, a synthetic route is built on the first channel that has a
            // non-blank key, or on "miner" if none does. For example, with channels [a (no key), b
            // (key)], b is used.
            val fallbackChannelId = config.routing.channels
                .firstOrNull { config.resolveChannelApiKey(it.id).isNotBlank() }
                ?.id
                ?: "miner"
            return listOf(
                ChatModelRoute(
                    id = "explicit_${request.model}",
                    channelId = fallbackChannelId,
                    modelId = request.model.trim(),
                ),
            )
        }
        // This is a legacy shortcut. It applies only when no channel key is set, the top-level
        // key, baseUrl and default model are all present, and baseUrl is not already one of the
        // routing hosts (compared ignoring case). It then returns a single "legacy" route.
        val hasMultiChannelSupport = config.channelApiKeys.values.any { it.isNotBlank() }
        if (!hasMultiChannelSupport &&
            config.apiKey.isNotBlank() &&
            config.baseUrl.isNotBlank() &&
            config.routing.hosts.none { it.equals(config.baseUrl.trim(), ignoreCase = true) } &&
            config.defaultChatModel.isNotBlank()
        ) {
            return listOf(
                ChatModelRoute(
                    id = "legacy_default",
                    channelId = "legacy",
                    modelId = config.defaultChatModel.trim(),
                ),
            )
        }
        // Routes with a blank modelId are dropped here, even when they are enabled.
        val enabled = config.routing.activeProfile().routes.filter { it.enabled && it.modelId.isNotBlank() }
        // 优先保留已配置 API Key 的路由；都没有 Key 时回退到全部启用的路由
        val keyed = enabled.filter { resolveRouteApiKey(config, it).isNotBlank() }
        val base = keyed.ifEmpty { enabled }
        // With no usable routes, a legacy route is still returned whenever baseUrl and the default
        // model are set, even if the top-level key is blank. Otherwise an AppError.Content is
        // thrown.
        if (base.isEmpty()) {
            if (config.baseUrl.isNotBlank() && config.defaultChatModel.isNotBlank()) {
                return listOf(
                    ChatModelRoute(
                        id = "legacy_default",
                        channelId = "legacy",
                        modelId = config.defaultChatModel.trim(),
                    ),
                )
            }
            throw AppError.Content("尚未配置可用模型，请先在管理员设置中配置模型或导入配置")
        }
        // 按能力过滤：有视觉输入保留支持视觉的路由，有工具定义保留支持 tools 的路由；过滤后为空则回退到未过滤集合
        val filtered = base.filter { route ->
            val flags = compatAdapter.getFlags(route)
            when {
                request.hasVisionInput && !flags.supportsVision -> false
                request.tools.isNotEmpty() && !flags.supportsTools -> false
                else -> true
            }
        }
        // For example, a request with both vision input and tools against routes A (vision only)
        // and B (tools only) filters out both. The result then falls back to [A, B].
        return filtered.ifEmpty { base }
    }

    internal fun resolveRouteApiKey(
        config: LlmConfig,
        route: ChatModelRoute,
    ): String {
        // The "legacy" channel uses the trimmed top-level key. Every other channel resolves its
        // key from the channel configuration.
        return if (route.channelId == "legacy") {
            config.apiKey.trim()
        } else {
            config.resolveChannelApiKey(route.channelId)
        }
    }

    /**
     * Hosts are chosen in this order: for "legacy", only baseUrl. For other channels, the
     * channel's custom URLs first, then the shared routing hosts, then baseUrl. Entries are
     * trimmed and blanks are dropped, so the result can be empty.
     */
    internal fun resolveHostsForChannel(config: LlmConfig, channelId: String): List<String> {
        if (channelId == "legacy") {
            return listOfNotNull(config.baseUrl.trim().takeIf { it.isNotEmpty() })
        }
        val channel = config.routing.channelById(channelId)
        val customBases = channel?.customBaseUrls?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()
        if (customBases.isNotEmpty()) return customBases
        val mainCandidates = config.routing.hosts.map { it.trim() }.filter { it.isNotEmpty() }
        if (mainCandidates.isNotEmpty()) return mainCandidates
        return listOfNotNull(config.baseUrl.trim().takeIf { it.isNotEmpty() })
    }

    /**
     * An unknown channel id is returned as it stands, so labels never become null.
     */
    internal fun channelLabel(config: LlmConfig, channelId: String): String =
        config.routing.channelById(channelId)?.name ?: channelId

    internal fun reportRouteFailure(
        routeId: String,
        err: Throwable,
        priority: RequestPriority,
        timeouts: RelayTimeoutsConfig,
    ) {
        // BACKGROUND requests report only hard failures, so transient errors from background work
        // do not open the breaker. Hard failures are reported for every priority.
        val hard = isHardRouteError(err)
        if (priority == RequestPriority.BACKGROUND && !hard) return
        // The thresholds and cooldowns from the timeouts config are passed as overrides on every
        // report.
        circuitBreaker.reportFailure(
            routeId = routeId,
            isHardError = hard,
            reason = err.message.orEmpty(),
            nowMillis = clock.nowMillis(),
            transientThresholdOverride = timeouts.circuitBreakerTransientThreshold,
            transientCooldownMsOverride = timeouts.circuitBreakerTransientCooldownMs,
            hardCooldownMsOverride = timeouts.circuitBreakerHardCooldownMs,
        )
    }

    // 鉴权错误以及 HTTP 401 / 402 / 403 / 404 视为 hard 失败，其余按瞬时失败处理
    private fun isHardRouteError(err: Throwable): Boolean {
        if (err is AppError.Auth) return true
        // Matching is done on message text. For example, a message containing "HTTP 429" or a
        // timeout without a status counts as transient, while "HTTP 403 Forbidden" counts as hard.
        val msg = err.message.orEmpty()
        return msg.contains("HTTP 404") ||
            msg.contains("HTTP 401") ||
            msg.contains("HTTP 402") ||
            msg.contains("HTTP 403")
    }
}
