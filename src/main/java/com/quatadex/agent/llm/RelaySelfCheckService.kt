/*
 * Runs a self-check of a relay's chat and audio capabilities and keeps the latest report both on
 * disk and in a StateFlow. runSelfCheck reads the config and takes one of four paths: a config
 * error, nothing configured, demo or single model, or one pass per enabled route. Each probe is
 * timed under a per-probe timeout in runTimedProbe, and classifyFailure turns thrown errors into
 * SUPPORTED, UNSUPPORTED or FAILED. Every path ends in persistAndPublish, which writes the
 * sanitized JSON report and then updates latestReport. The companion builds the probe payloads in
 * memory: a small PNG, a one-second WAV tone and the ping_probe tool schema.
 */
package com.quatadex.agent.llm

import com.quatadex.agent.core.common.AppError
import com.quatadex.agent.core.common.Clock
import com.quatadex.agent.core.common.DefaultDispatchersProvider
import com.quatadex.agent.core.common.DispatchersProvider
import com.quatadex.agent.core.common.SystemWallClock
import com.quatadex.agent.core.log.LogSanitizer
import com.quatadex.agent.llm.dto.ToolDefinition
import com.quatadex.agent.llm.search.WebSearchProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.CRC32
import java.util.zip.Deflater
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * 中转能力自检服务。
 *
 * 串行依次探测 6 项能力：
 *   1. STREAMING：流式对话
 *   2. USAGE：usage 字段
 *   3. TOOLS：function calling（带轻量 ping_probe 工具）
 *   4. VISION：内联小尺寸 PNG
 *   5. ASR：语音转写（1 秒低幅正弦波 WAV 探测，识别为空也算可达）
 *   6. TTS：语音合成（"你好"，得到非空音频字节；多路由自检时探测文件复用作 ASR 样本并清理）
 *
 * 安全要求：
 *   - 细节文案经 [LogSanitizer.sanitize] 脱敏并截断
 *   - 单项探测默认超时 20s
 *   - 报告写入 `logs/relay_self_check.json`，落盘前再次脱敏
 */
class RelaySelfCheckService(
    internal val llmClient: LlmClient,
    private val configProvider: LlmConfigProvider,
    private val logsDir: File,
    private val dispatchers: DispatchersProvider = DefaultDispatchersProvider(),
    private val clock: Clock = SystemWallClock,
    private val tempProbeDir: File = File(logsDir, ".probe_tmp"),
    private val probeTimeoutMs: Long = DEFAULT_PROBE_TIMEOUT_MS,
    private val compatAdapter: ChatRequestCompatAdapter? = null,
    /** 联网搜索 provider，用于联网搜索能力探测；未注入时探测直接判定失败。 */
    private val webSearchProvider: WebSearchProvider? = null
) : RelayCapabilityStateSource {

    /**
     * Held for the whole of runSelfCheck, so two concurrent calls never probe or write the report
     * file at the same time. A second caller waits until the first one finishes.
     */
    private val probeMutex = Mutex()
    /**
     * Supplies increasing suffixes for generated ASR WAV files, so probes in this instance never
     * reuse a file name.
     */
    private val probeSeq = AtomicLong(0L)
    private val reportFile: File = File(logsDir, "relay_self_check.json")

    /**
     * Seeded from the report file at construction, so latestReport shows the last persisted result
     * before any new run. An unreadable or blank file gives null.
     */
    private val _latestReport = MutableStateFlow(loadPersistedReportSafely())
    override val latestReport: StateFlow<RelaySelfCheckReport?> = _latestReport.asStateFlow()

    /**
     * Runs on the IO dispatcher. Every early return inside withLock still persists and publishes
     * its report first, so latestReport reflects the last finished run.
     */
    override suspend fun runSelfCheck(): RelaySelfCheckReport = withContext(dispatchers.io) {
        probeMutex.withLock {
            val startedAtMillis = clock.nowMillis()
            // Any failure from getConfig produces a report that marks every capability FAILED with
            // the sanitized error and leaves model and host blank. ensureActive runs first and
            // rethrows if this coroutine was cancelled, so a cancellation is not recorded as a
            // config error.
            val config = runCatching { configProvider.getConfig() }.getOrElse { e ->
                currentCoroutineContext().ensureActive()
                val detail = sanitizeDetail(e.message ?: "读取中转站配置失败")
                val unknownItems = RelayCapability.entries.map {
                    CapabilityProbeItem(it, CapabilityCheckStatus.FAILED, 0L, detail = detail)
                }
                return@withLock RelaySelfCheckReport(
                    checkedAtEpochMillis = startedAtMillis,
                    modelId = "",
                    relayHost = "",
                    items = unknownItems
                ).also { persistAndPublish(it) }
            }
            // 遍历启用的多模型路由：有渠道 apiKey 时只保留 apiKey 非空的路由，每条路由独立跑能力探针；
            // demo 模型或无可用路由时回退到单模型自检。
            val policy = config.routing.activeProfile()
            // Only routes that are enabled and have a non-blank model id take part.
            val allRoutes = policy.routes
                .filter { it.enabled && it.modelId.isNotBlank() }
            // Per-route probing is used only when at least one channel key is non-blank, and then
            // a route is kept only if its own channel has a key. Example: keys {a: "k", b: ""}
            // keep the routes on channel a and drop those on b. If every key is blank, routes
            // stays empty and the single-model path runs.
            val hasConfiguredChannelKey = config.channelApiKeys.values
                .any { it.isNotBlank() }
            val routes = if (hasConfiguredChannelKey) {
                allRoutes.filter { !config.channelApiKeys[it.channelId].isNullOrBlank() }
            } else {
                emptyList()
            }

            val fallbackModel = config.defaultChatModel
            // Host shown in the report, reduced by extractSafeHost. Demo mode wins. Without
            // channel keys, the base URL is used when it is set. Otherwise the first routing host
            // is used, falling back to the base URL when there are no hosts.
            val baseUrlHost = when {
                config.useDemoModel -> "demo://local"
                !hasConfiguredChannelKey && config.baseUrl.isNotBlank() -> extractSafeHost(config.baseUrl)
                config.routing.hosts.isEmpty() -> extractSafeHost(config.baseUrl)
                else -> extractSafeHost(config.routing.hosts.first())
            }
            // Model label in the report. It is the demo label, or the default chat model (with a
            // placeholder when blank) on the single-model path, or the route model ids joined by
            // arrows, e.g. "m1 → m2". Sanitized and cut to 200 characters like any detail.
            val reportModelName = sanitizeDetail(
                when {
                    config.useDemoModel -> "离线演示模型"
                    routes.isEmpty() -> fallbackModel.ifBlank { "未配置主模型" }
                    else -> routes.joinToString(" → ") { it.modelId }
                }
            )
            // Base URL, API key and default chat model must all be non-blank before the
            // single-model remote probes are attempted.
            val readyForRemoteProbe = config.baseUrl.isNotBlank() &&
                config.apiKey.isNotBlank() &&
                config.defaultChatModel.isNotBlank()

            // When there is no demo mode, no usable route and no complete single-model config, no
            // request is sent. Every capability is reported FAILED with a setup hint.
            if (!config.useDemoModel && routes.isEmpty() && !readyForRemoteProbe) {
                val pendingItems = RelayCapability.entries.map { capability ->
                    CapabilityProbeItem(
                        capability = capability,
                        status = CapabilityCheckStatus.FAILED,
                        durationMs = 0L,
                        detail = "尚未配置可用模型渠道或 API Key，请在管理员设置完善后重试"
                    )
                }
                return@withLock RelaySelfCheckReport(
                    checkedAtEpochMillis = startedAtMillis,
                    modelId = reportModelName,
                    relayHost = baseUrlHost,
                    isDemoMode = false,
                    items = pendingItems
                ).also { persistAndPublish(it) }
            }

            // demo / 无可用路由：直接复用单模型逻辑
            if (config.useDemoModel || routes.isEmpty()) {
                // The six probes run one after another in this order, each without a model
                // override.
                val fallback = listOf(
                    probeStreaming(),
                    probeUsage(),
                    probeTools(),
                    probeVision(),
                    probeAsr(),
                    probeTts()
                )
                return@withLock RelaySelfCheckReport(
                    checkedAtEpochMillis = startedAtMillis,
                    modelId = reportModelName,
                    relayHost = baseUrlHost,
                    isDemoMode = config.useDemoModel,
                    items = fallback,
                    routeResults = emptyList()
                ).also { persistAndPublish(it) }
            }

            // 多路由循环：每条路由跑 streaming/usage/tools/vision；ASR/TTS 只在循环结束后探测一次。
            val perRouteStreaming = mutableListOf<CapabilityProbeItem>()
            val perRouteUsage = mutableListOf<CapabilityProbeItem>()
            val perRouteTools = mutableListOf<CapabilityProbeItem>()
            val perRouteVision = mutableListOf<CapabilityProbeItem>()
            // Each loop iteration appends exactly one item to each of these lists, so they stay
            // aligned with routes and each has one entry per probed route.
            val routeResults = mutableListOf<RouteSelfCheckItem>()

            // SUPPORTED=true；UNSUPPORTED=false；FAILED 不记录（null）。
            fun CapabilityCheckStatus.toFlagOrNull(): Boolean? = when (this) {
                CapabilityCheckStatus.SUPPORTED -> true
                CapabilityCheckStatus.UNSUPPORTED -> false
                CapabilityCheckStatus.FAILED -> null
            }

            for (route in routes) {
                // Checked before each route, so a cancelled run stops before sending the next
                // route's requests.
                currentCoroutineContext().ensureActive()
                val modelOverride = route.modelId
                val streaming = probeStreaming(modelOverride = modelOverride)
                // When streaming FAILED, usage, tools and vision are not requested for this route.
                // They are recorded FAILED with zero duration and carry the streaming HTTP status
                // and detail. A SUPPORTED or UNSUPPORTED streaming result lets all three run.
                val usage = if (streaming.status == CapabilityCheckStatus.FAILED) {
                    CapabilityProbeItem(
                        capability = RelayCapability.USAGE,
                        status = CapabilityCheckStatus.FAILED,
                        durationMs = 0L,
                        httpStatus = streaming.httpStatus,
                        detail = sanitizeDetail("跳过：基础对话连接失败（${streaming.detail}）")
                    )
                } else probeUsage(modelOverride = modelOverride)
                val tools = if (streaming.status == CapabilityCheckStatus.FAILED) {
                    CapabilityProbeItem(
                        capability = RelayCapability.TOOLS,
                        status = CapabilityCheckStatus.FAILED,
                        durationMs = 0L,
                        httpStatus = streaming.httpStatus,
                        detail = sanitizeDetail("跳过：基础对话连接失败（${streaming.detail}）")
                    )
                } else probeTools(modelOverride = modelOverride)
                val vision = if (streaming.status == CapabilityCheckStatus.FAILED) {
                    CapabilityProbeItem(
                        capability = RelayCapability.VISION,
                        status = CapabilityCheckStatus.FAILED,
                        durationMs = 0L,
                        httpStatus = streaming.httpStatus,
                        detail = sanitizeDetail("跳过：基础对话连接失败（${streaming.detail}）")
                    )
                } else probeVision(modelOverride = modelOverride)

                perRouteStreaming += streaming
                perRouteUsage += usage
                perRouteTools += tools
                perRouteVision += vision

                // 把 vision/tools/usage 探测结果写回兼容适配器。
                compatAdapter?.updateCapabilityFlags(
                    route = route,
                    supportsVision = vision.status.toFlagOrNull(),
                    supportsTools = tools.status.toFlagOrNull(),
                    supportsStreamUsage = usage.status.toFlagOrNull()
                )

                // Per-route row with the four statuses. The channel is shown by name when routing
                // knows the channel id and by the raw id otherwise. The detail is the streaming
                // probe's detail.
                routeResults += RouteSelfCheckItem(
                    routeId = route.id,
                    channelName = config.routing.channelById(route.channelId)?.name ?: route.channelId,
                    modelId = route.modelId,
                    streaming = streaming.status,
                    usage = usage.status,
                    tools = tools.status,
                    vision = vision.status,
                    detail = streaming.detail
                )
            }

            // TTS 生成的音频复用为 ASR 样本，用完删除。
            val (ttsItem, ttsSampleFile) = probeTtsWithSample()
            // Any TTS file is fed to ASR as audio/mpeg, and finally deletes it even if probeAsr
            // exits through cancellation. When TTS produced no file, probeAsr generates its own
            // WAV instead.
            val asrItem = try {
                probeAsr(sampleAudioFile = ttsSampleFile, sampleMime = "audio/mpeg")
            } finally {
                ttsSampleFile?.delete()
            }

            // The four per-route lists are non-empty here, because this path runs only with at
            // least one route, so aggregateCapability's first() always finds an element.
            val aggregated = listOf(
                aggregateCapability(RelayCapability.STREAMING, perRouteStreaming),
                aggregateCapability(RelayCapability.USAGE, perRouteUsage),
                aggregateCapability(RelayCapability.TOOLS, perRouteTools),
                aggregateCapability(RelayCapability.VISION, perRouteVision),
                asrItem,
                ttsItem
            )

            // 各路由结果聚合为单能力结果，每条路由的明细写入 routeResults。
            val report = RelaySelfCheckReport(
                checkedAtEpochMillis = startedAtMillis,
                modelId = reportModelName,
                relayHost = baseUrlHost,
                isDemoMode = config.useDemoModel,
                items = aggregated,
                routeResults = routeResults
            )
            report.also { persistAndPublish(it) }
        }
    }

    /** 联网搜索探测：未注入搜索组件时直接判定失败。 */
    override suspend fun probeWebSearch(): CapabilityProbeItem = withContext(dispatchers.io) {
        // Without a provider, no request is made and a FAILED item is returned at once. With one,
        // the provider probe runs under the same timeout and error classification as the other
        // probes.
        val provider = webSearchProvider ?: return@withContext CapabilityProbeItem(
            capability = RelayCapability.STREAMING,
            status = CapabilityCheckStatus.FAILED,
            durationMs = 0L,
            detail = "联网搜索组件未注入"
        )
        runTimedProbe(RelayCapability.STREAMING) { probeWebSearch(provider) }
    }

    override suspend fun probeImageGen(): CapabilityProbeItem = withContext(dispatchers.io) {
        // The image generation probe is timed and classified through runTimedProbe, like the chat
        // probes.
        runTimedProbe(RelayCapability.VISION) { imageGenProbe() }
    }

    /**
     * 多路由 → 单能力聚合规则：
     *   - 任一 SUPPORTED → 返回首条 SUPPORTED 探针结果；
     *   - 否则任一 UNSUPPORTED → 返回首条 UNSUPPORTED；
     *   - 全 FAILED → 返回 perRouteItems.first()（首条作为错误样例）。
     */
    private fun aggregateCapability(
        @Suppress("UNUSED_PARAMETER") capability: RelayCapability,
        perRouteItems: List<CapabilityProbeItem>
    ): CapabilityProbeItem {
        // Example: route results [FAILED, UNSUPPORTED, SUPPORTED] aggregate to the third item, and
        // [FAILED, UNSUPPORTED] to the second. Only the status is inspected; the capability
        // argument is never read.
        perRouteItems.firstOrNull { it.status == CapabilityCheckStatus.SUPPORTED }?.let { return it }
        perRouteItems.firstOrNull { it.status == CapabilityCheckStatus.UNSUPPORTED }?.let { return it }
        // 全 FAILED：取首条作为错误摘要（detail 已在探针内脱敏）
        return perRouteItems.first()
    }

    /**
     * A blank modelOverride is the default used by the single-model path. The per-route loop
     * passes the route's model id instead.
     */
    private suspend fun probeStreaming(modelOverride: String = ""): CapabilityProbeItem =
        runTimedProbe(RelayCapability.STREAMING) {
            streamingProbe(modelOverride = modelOverride)
        }

    private suspend fun probeUsage(modelOverride: String = ""): CapabilityProbeItem =
        runTimedProbe(RelayCapability.USAGE) {
            usageProbe(modelOverride = modelOverride)
        }

    private suspend fun probeTools(modelOverride: String = ""): CapabilityProbeItem =
        runTimedProbe(RelayCapability.TOOLS) {
            toolsProbe(modelOverride = modelOverride)
        }

    private suspend fun probeVision(modelOverride: String = ""): CapabilityProbeItem =
        runTimedProbe(RelayCapability.VISION) {
            visionProbe(modelOverride = modelOverride)
        }

    private suspend fun probeAsr(
        sampleAudioFile: File? = null,
        sampleMime: String = "audio/wav"
    ): CapabilityProbeItem = runTimedProbe(RelayCapability.ASR) {
        // The temp directory is created on demand. This happens even when a sample file is
        // supplied.
        if (!tempProbeDir.exists()) tempProbeDir.mkdirs()
        // A sample counts only if it is an existing regular file with content. Otherwise a fresh
        // WAV tone is written and sent as audio/wav, and sampleMime is ignored.
        val useSample = sampleAudioFile != null && sampleAudioFile.isFile && sampleAudioFile.length() > 0
        val fileToUse = if (useSample) {
            sampleAudioFile!!
        } else {
            val seq = probeSeq.incrementAndGet()
            File(tempProbeDir, "probe_asr_$seq.wav").also { it.writeBytes(createSilentWavBytes()) }
        }
        val mime = if (useSample) sampleMime else "audio/wav"
        try {
            // Any returned text counts as SUPPORTED, even an empty string, since the tone may
            // transcribe to nothing. The text is trimmed and cut to 24 characters for the detail.
            // Errors thrown by transcribe reach runTimedProbe for classification.
            val text = llmClient.transcribe(fileToUse, mime).trim().take(24)
            ProbeOutcome(
                CapabilityCheckStatus.SUPPORTED,
                detail = if (text.isEmpty()) "接口响应正常（静音返回空文本）" else "转写正常：$text"
            )
        } finally {
            // Only a generated WAV is deleted here. A caller-supplied sample is kept, and the
            // caller is responsible for removing it.
            if (!useSample) fileToUse.delete()
        }
    }

    /**
     * Single-model path: the audio is not reused, so the file is deleted right after the probe.
     */
    private suspend fun probeTts(): CapabilityProbeItem {
        val (item, file) = probeTtsWithSample()
        file?.delete()
        return item
    }

    private suspend fun probeTtsWithSample(): Pair<CapabilityProbeItem, File?> {
        // Set inside the timed block only when the audio is non-empty, and the returned file then
        // belongs to the caller, who must delete it. A timeout, an error or empty audio leaves it
        // null.
        var audioFile: File? = null
        val item = runTimedProbe(RelayCapability.TTS) {
            val file = llmClient.speech("你好")
            // A missing file counts as size 0. An empty or missing file is deleted and reported
            // FAILED.
            val size = if (file.exists()) file.length() else 0L
            if (size > 0) {
                audioFile = file
                ProbeOutcome(CapabilityCheckStatus.SUPPORTED, detail = "已生成语音音频（$size 字节）")
            } else {
                file.delete()
                ProbeOutcome(CapabilityCheckStatus.FAILED, detail = "TTS 接口返回空音频文件")
            }
        }
        return item to audioFile
    }

    private suspend fun runTimedProbe(
        capability: RelayCapability,
        block: suspend () -> ProbeOutcome
    ): CapabilityProbeItem {
        // Durations use nanoTime, so wall-clock adjustments do not distort them, and are clamped
        // to at least 0 ms.
        val startedAtNanos = System.nanoTime()
        fun elapsedMs(): Long =
            ((System.nanoTime() - startedAtNanos) / 1_000_000L).coerceAtLeast(0L)
        // 超时归类为 FAILED；其余异常先确认本协程仍活跃（已取消则继续抛出），再归类为探测结果。
        return try {
            // The outcome's detail is sanitized and its httpStatus is passed through unchanged.
            val outcome: ProbeOutcome = withTimeout(probeTimeoutMs) { block() }
            CapabilityProbeItem(
                capability = capability,
                status = outcome.status,
                durationMs = elapsedMs(),
                httpStatus = outcome.httpStatus,
                detail = sanitizeDetail(outcome.detail)
            )
        } catch (e: TimeoutCancellationException) {
            // This catch must come before CancellationException because
            // TimeoutCancellationException is a subclass of it. With the default 20_000 ms the
            // detail reads "请求超时（>20s）". Integer division makes 1_500 ms show ">1s".
            CapabilityProbeItem(
                capability = capability, status = CapabilityCheckStatus.FAILED,
                durationMs = elapsedMs(),
                detail = sanitizeDetail("请求超时（>${probeTimeoutMs / 1000}s）")
            )
        } catch (e: CancellationException) {
            // ensureActive rethrows when this coroutine itself was cancelled, so a real
            // cancellation propagates. Only a cancellation raised inside the block, while the
            // caller is still active, becomes a FAILED item.
            currentCoroutineContext().ensureActive()
            CapabilityProbeItem(
                capability = capability, status = CapabilityCheckStatus.FAILED,
                durationMs = elapsedMs(),
                detail = sanitizeDetail(e.message ?: "检测被中断")
            )
        } catch (e: Throwable) {
            // The same check runs before classifying, so an ordinary exception thrown during
            // cancellation does not swallow that cancellation.
            currentCoroutineContext().ensureActive()
            classifyFailure(capability, e, durationMs = elapsedMs())
        }
    }

    internal fun classifyFailure(
        capability: RelayCapability,
        throwable: Throwable,
        durationMs: Long
    ): CapabilityProbeItem {
        val message = throwable.message.orEmpty()
        // Captures the first three-digit code after "HTTP", ignoring case. A missing message or no
        // match leaves httpCode null.
        val httpCode = HTTP_STATUS_REGEX.find(message)?.groupValues?.getOrNull(1)?.toIntOrNull()
        val lowerMessage = message.lowercase()
        // Checks run top to bottom and the first match wins, so auth and cancelled errors stay
        // FAILED even when the message carries a 404. Example: "HTTP 415 …" gives UNSUPPORTED and
        // "HTTP 500 …" gives FAILED.
        val status = when {
            throwable is AppError.Auth -> CapabilityCheckStatus.FAILED
            throwable is AppError.Cancelled -> CapabilityCheckStatus.FAILED
            httpCode != null && httpCode in UNSUPPORTED_HTTP_CODES -> CapabilityCheckStatus.UNSUPPORTED
            // For a 400, isRemoteCapabilityRejection also matches the literal "http 400". So "HTTP
            // 400 Bad Request" becomes UNSUPPORTED unless a local-config hint is present. "HTTP
            // 400" with two spaces has to match the keyword list instead.
            httpCode == 400 && isRemoteCapabilityRejection(lowerMessage) -> CapabilityCheckStatus.UNSUPPORTED
            // Content errors that name a local setup problem stay FAILED before keyword matching,
            // since such a message could also contain an unsupported keyword.
            throwable is AppError.Content && isLocalMissingConfig(lowerMessage) -> CapabilityCheckStatus.FAILED
            throwable is AppError.Content && isCapabilityUnsupportedContent(capability, lowerMessage) ->
                CapabilityCheckStatus.UNSUPPORTED
            else -> CapabilityCheckStatus.FAILED
        }
        // An empty message falls back to the exception's simple class name, so the detail is never
        // blank.
        val detail = message.ifBlank { throwable.javaClass.simpleName }
        return CapabilityProbeItem(
            capability = capability,
            status = status,
            durationMs = durationMs,
            httpStatus = httpCode,
            detail = sanitizeDetail(detail)
        )
    }

    private fun isLocalMissingConfig(lowerMessage: String): Boolean =
        LOCAL_CONFIG_ERROR_HINTS.any { lowerMessage.contains(it) }

    /**
     * Callers pass a lowercased message, so the hint and keyword lists only match with lowercase
     * entries.
     */
    private fun isRemoteCapabilityRejection(lowerMessage: String): Boolean {
        if (isLocalMissingConfig(lowerMessage)) return false
        if (lowerMessage.contains("http 400")) return true
        return UNSUPPORTED_KEYWORDS.any { lowerMessage.contains(it) }
    }

    private fun isCapabilityUnsupportedContent(
        capability: RelayCapability,
        lowerMessage: String
    ): Boolean {
        if (UNSUPPORTED_KEYWORDS.any { lowerMessage.contains(it) }) return true
        return when (capability) {
            // For ASR and TTS, two content-error phrases also count as unsupported.
            RelayCapability.ASR, RelayCapability.TTS -> {
                lowerMessage.contains("缺少 text") || lowerMessage.contains("响应格式")
            }
            else -> false
        }
    }

    private fun persistAndPublish(report: RelaySelfCheckReport) {
        val raw = reportJson.encodeToString(RelaySelfCheckReport.serializer(), report)
        // 落盘前再走一次 LogSanitizer（防御性脱敏）。
        val sanitized = LogSanitizer.sanitize(raw)
        // The file is written before the StateFlow is updated. If writing throws, latestReport
        // keeps its old value and the exception leaves runSelfCheck. The second sanitize pass
        // applies only to the file text, not to the published object.
        writeTextAtomically(reportFile, sanitized)
        _latestReport.value = report
    }

    /**
     * Any read or decode error, including a corrupt file, yields null rather than failing
     * construction.
     */
    private fun loadPersistedReportSafely(): RelaySelfCheckReport? = runCatching {
        if (!reportFile.isFile) return@runCatching null
        val raw = reportFile.readText(Charsets.UTF_8)
        if (raw.isBlank()) return@runCatching null
        reportJson.decodeFromString(RelaySelfCheckReport.serializer(), raw)
    }.getOrNull()

    private fun writeTextAtomically(target: File, text: String) {
        target.parentFile?.takeIf { !it.exists() }?.mkdirs()
        // The temp file sits beside the target, so the rename stays within one directory.
        val tmp = File(target.parentFile, "${target.name}.tmp")
        tmp.writeText(text, Charsets.UTF_8)
        // When renameTo fails, the temp content is copied over the target and the temp file is
        // removed.
        if (!tmp.renameTo(target)) {
            tmp.copyTo(target, overwrite = true)
            tmp.delete()
        }
    }

    /**
     * A URL that parses is reduced to its scheme, host and port, dropping path, query and user
     * info. The port is shown only when it is not the scheme default. Example: https on 443 gets
     * no suffix, and http on 8080 gets ":8080". Blank input returns "".
     */
    private fun extractSafeHost(rawBaseUrl: String): String {
        val trimmed = rawBaseUrl.trim()
        if (trimmed.isEmpty()) return ""
        val normalized = normalizeOpenAiBaseUrl(trimmed)
        val httpUrl = normalized.toHttpUrlOrNull()
        if (httpUrl != null) {
            val portSuffix = if (
                (httpUrl.scheme == "https" && httpUrl.port == 443) ||
                (httpUrl.scheme == "http" && httpUrl.port == 80)
            ) "" else ":${httpUrl.port}"
            return "${httpUrl.scheme}://${httpUrl.host}$portSuffix"
        }
        // baseUrl 格式非法时退化到前 64 字符 + 脱敏，避免完整 URL 落库
        return sanitizeDetail(normalized.substringBefore('?').take(64))
    }

    /**
     * Sanitizes before truncating, so the 200-character limit applies to the masked text.
     */
    private fun sanitizeDetail(raw: String): String {
        val cleaned = LogSanitizer.sanitize(raw.trim())
        return cleaned.take(MAX_DETAIL_LENGTH)
    }

    /**
     * Result of a probe block before timing is added. runTimedProbe wraps it into a
     * CapabilityProbeItem.
     */
    internal data class ProbeOutcome(
        val status: CapabilityCheckStatus,
        val detail: String,
        val httpStatus: Int? = null
    )

    companion object {
        /** 单项能力探测默认超时（毫秒）。 */
        const val DEFAULT_PROBE_TIMEOUT_MS: Long = 20_000L

        private const val MAX_DETAIL_LENGTH = 200
        const val PROBE_TOOL_NAME = "ping_probe"

        private val HTTP_STATUS_REGEX = Regex("""HTTP\s+(\d{3})""", RegexOption.IGNORE_CASE)
        /**
         * These codes are read as "feature not offered" rather than as a failure. A 400 is handled
         * separately through message checks.
         */
        private val UNSUPPORTED_HTTP_CODES = setOf(404, 405, 415, 422, 501)
        private val LOCAL_CONFIG_ERROR_HINTS = listOf(
            "请先在管理员设置",
            "未指定模型",
            "base url 必须"
        )
        /**
         * Matched against lowercased messages, so entries must stay lowercase.
         */
        private val UNSUPPORTED_KEYWORDS = listOf(
            "不受支持",
            "不支持",
            "unsupported",
            "not support",
            "not implemented",
            "unknown endpoint",
            "model_not_found",
            "does not exist",
            "invalid_request_error",
            "stream_options",
            "tools is not",
            "function calling",
            "vision",
            "multimodal",
            "image_url"
        )

        /**
         * Keys in a stored report that the class lacks are skipped on load. Default-valued fields
         * are still written, so the file lists every field.
         */
        private val reportJson = Json {
            ignoreUnknownKeys = true
            prettyPrint = true
            encodeDefaults = true
        }

        /** 自检用 32x32 不透明 RGBA PNG；lazy 计算，只生成一次。 */
        private val cachedProbePngBytes: ByteArray by lazy { createProbePngBytes() }
        /**
         * Encoded once from the cached bytes. A String is immutable, so this value is shared as it
         * is.
         */
        internal val probePngBase64: String by lazy { Base64.getEncoder().encodeToString(cachedProbePngBytes) }

        /**
         * Returns a copy, so callers cannot change the cached array.
         */
        internal fun probePngBytes(): ByteArray = cachedProbePngBytes.copyOf()

        /** 自检用 ping_probe 工具定义：只要求返回固定的 status 字段。 */
        internal fun buildPingProbeTool(): ToolDefinition {
            // JSON Schema for the tool arguments: an object with one required string property,
            // "status".
            val params = buildJsonObject {
                put("type", "object")
                putJsonObject("properties") {
                    putJsonObject("status") {
                        put("type", "string")
                        put("description", "固定填 ok")
                    }
                }
                putJsonArray("required") { add(JsonPrimitive("status")) }
            }
            return ToolDefinition(
                name = PROBE_TOOL_NAME,
                description = "自检连通性探针工具，仅返回 status='ok'。",
                parameters = params
            )
        }

        private fun createProbePngBytes(): ByteArray {
            // 自检用 PNG：避免真实图片资源与二进制资源依赖。
            val ihdrData = ByteArrayOutputStream(13).apply {
                writeIntBe(32)
                writeIntBe(32)
                write(8)
                write(6)
                write(0)
                write(0)
                write(0)
            }.toByteArray()
            // 每行：1 字节过滤类型 + 32 个 RGBA 像素
            val rawData = ByteArray(32 * 129)
            for (row in 0 until 32) {
                val rowStart = row * 129
                rawData[rowStart] = 0
                for (col in 0 until 32) {
                    val offset = rowStart + 1 + col * 4
                    // Every pixel gets the same four bytes, and the last one is alpha 255, which
                    // makes the image opaque.
                    rawData[offset] = (-24).toByte()
                    rawData[offset + 1] = (-18).toByte()
                    rawData[offset + 2] = (-12).toByte()
                    rawData[offset + 3] = (-1).toByte()
                }
            }
            val compressed = ByteArrayOutputStream()
            // A Deflater with default settings emits zlib-wrapped data, which is the form IDAT
            // expects. The loop drains it 256 bytes at a time, and end() releases the deflater's
            // native resources.
            val deflater = Deflater()
            deflater.setInput(rawData)
            deflater.finish()
            val buffer = ByteArray(256)
            while (!deflater.finished()) {
                compressed.write(buffer, 0, deflater.deflate(buffer))
            }
            deflater.end()
            val zlibData = compressed.toByteArray()
            return ByteArrayOutputStream(180).apply {
                // PNG file signature, followed by the IHDR, IDAT and empty IEND chunks in that
                // order.
                write(byteArrayOf((-119).toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
                writePngChunk("IHDR", ihdrData)
                writePngChunk("IDAT", zlibData)
                writePngChunk("IEND", ByteArray(0))
            }.toByteArray()
        }

        /** 1 秒 16kHz 单声道 16-bit WAV，内容为 440 Hz 低幅正弦波。 */
        internal fun createSilentWavBytes(): ByteArray {
            val sampleRate = 16_000
            val channelCount = 1
            val bitsPerSample = 16
            val bytesPerSample = bitsPerSample / 8
            val durationMs = 1_000
            // At 16 000 Hz, with 1 channel and 2 bytes per sample, this is 16 000 × 1 × 2 × 1 000
            // / 1 000 = 32 000 bytes. riffChunkSize is then 4 + 24 + 8 + 32 000 = 32 036, and the
            // whole array is 44 + 32 000 bytes.
            val pcmSize = sampleRate * channelCount * bytesPerSample * durationMs / 1_000
            val dataChunkSize = pcmSize
            val riffChunkSize = 4 + (8 + 16) + (8 + dataChunkSize)
            // The phase advances 2π·440/16 000, about 0.173 radians, per sample.
            val phaseStep = 2 * PI * 440 / sampleRate
            return ByteArrayOutputStream(44 + pcmSize).apply {
                write("RIFF".toByteArray(Charsets.US_ASCII))
                writeIntLe(riffChunkSize)
                write("WAVE".toByteArray(Charsets.US_ASCII))
                write("fmt ".toByteArray(Charsets.US_ASCII))
                // fmt chunk: size 16, format 1 (PCM), channel count, sample rate, byte rate 32
                // 000, block align 2 and 16 bits per sample.
                writeIntLe(16)
                writeShortLe(1)
                writeShortLe(channelCount)
                writeIntLe(sampleRate)
                writeIntLe(sampleRate * channelCount * bytesPerSample)
                writeShortLe(channelCount * bytesPerSample)
                writeShortLe(bitsPerSample)
                write("data".toByteArray(Charsets.US_ASCII))
                writeIntLe(dataChunkSize)
                // The loop writes sampleRate samples. That equals pcmSize / 2 only because there
                // is one channel and one second, so this bound must change if either does.
                // Amplitude 320 is about 1% of full scale.
                for (i in 0 until sampleRate) {
                    val sample = (sin(i * phaseStep) * 320.0).toInt().coerceIn(-32768, 32767)
                    // Each sample is 16-bit little-endian two's complement, written low byte then
                    // high byte. Negative samples encode correctly because of the 0xFF masks.
                    write(sample and 0xFF)
                    write((sample ushr 8) and 0xFF)
                }
            }.toByteArray()
        }

        private fun ByteArrayOutputStream.writePngChunk(type: String, data: ByteArray) {
            val typeBytes = type.toByteArray(Charsets.US_ASCII)
            writeIntBe(data.size)
            write(typeBytes)
            write(data)
            // The CRC covers the type and data bytes but not the length field, as PNG requires.
            // toInt keeps the low 32 bits of the Long CRC value.
            val crc = CRC32().apply {
                update(typeBytes)
                update(data)
            }
            writeIntBe(crc.value.toInt())
        }

        /**
         * Big-endian order, as PNG needs. writeIntLe below is the little-endian form that WAV
         * uses.
         */
        private fun ByteArrayOutputStream.writeIntBe(value: Int) {
            write((value ushr 24) and 0xFF)
            write((value ushr 16) and 0xFF)
            write((value ushr 8) and 0xFF)
            write(value and 0xFF)
        }

        private fun ByteArrayOutputStream.writeIntLe(value: Int) {
            write(value and 0xFF)
            write((value ushr 8) and 0xFF)
            write((value ushr 16) and 0xFF)
            write((value ushr 24) and 0xFF)
        }

        private fun ByteArrayOutputStream.writeShortLe(value: Int) {
            write(value and 0xFF)
            write((value ushr 8) and 0xFF)
        }
    }
}
