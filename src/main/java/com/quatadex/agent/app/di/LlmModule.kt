/*
 * Wires the chat, speech and web search stack into Koin as singletons, each built lazily on first
 * lookup. One qualified OkHttpClient and Json are shared by the chat client and all three search
 * providers. Both config providers read SettingsRepository again on every getConfig call, so
 * settings changes reach the clients without rebuilding any singleton. Chat calls go through
 * RoutingLlmClient, which wraps FailoverLlmClient, and searches go through
 * RoutingWebSearchProvider. The relay self-check service is also exposed as the capability state
 * source.
 */
package com.quatadex.agent.app.di

import com.quatadex.agent.core.common.AppError
import com.quatadex.agent.core.common.Clock
import com.quatadex.agent.core.common.DispatchersProvider
import com.quatadex.agent.core.log.AppLogger
import com.quatadex.agent.core.security.SecretDecryptionException
import com.quatadex.agent.core.settings.SettingsRepository
import com.quatadex.agent.core.storage.DataPaths
import com.quatadex.agent.llm.ChatRequestCompatAdapter
import com.quatadex.agent.llm.FailoverLlmClient
import com.quatadex.agent.llm.LlmClient
import com.quatadex.agent.llm.LlmConfig
import com.quatadex.agent.llm.LlmConfigProvider
import com.quatadex.agent.llm.OpenAiCompatClient
import com.quatadex.agent.llm.RelayCapabilityStateSource
import com.quatadex.agent.llm.RelayCircuitBreaker
import com.quatadex.agent.llm.RelayHostSelector
import com.quatadex.agent.llm.RelayRateLimiter
import com.quatadex.agent.llm.RelaySelfCheckService
import com.quatadex.agent.llm.RoutingLlmClient
import com.quatadex.agent.llm.SseParser
import com.quatadex.agent.llm.VariantLlmSupport
import com.quatadex.agent.llm.search.BochaWebSearchProvider
import com.quatadex.agent.llm.search.RoutingWebSearchProvider
import com.quatadex.agent.llm.search.SuiXiangGrokWebSearchProvider
import com.quatadex.agent.llm.search.TavilyWebSearchProvider
import com.quatadex.agent.llm.search.VariantSearchSupport
import com.quatadex.agent.llm.search.WebSearchConfig
import com.quatadex.agent.llm.search.WebSearchConfigProvider
import com.quatadex.agent.llm.search.WebSearchProvider

import java.io.File
import java.util.concurrent.TimeUnit

import kotlinx.serialization.json.Json

import okhttp3.OkHttpClient

import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * These qualifiers keep the shared client and Json apart from other bindings of the same types. A
 * lookup must pass the same qualifier, or it will not match these definitions.
 */
val llmHttpClientQualifier = named("llmHttpClient")
val llmJsonQualifier       = named("llmJson")

val llmModule = module {
    // Reuses the SSE parser's Json, so the chat client and the search providers decode with the
    // same settings.
    single<Json>(llmJsonQualifier) { SseParser.defaultJson }

    // In OkHttp, readTimeout limits each wait between reads, while callTimeout caps the whole
    // call, including reading a streamed body. The limits apply to chat and search alike.
    single<OkHttpClient>(llmHttpClientQualifier) {
        OkHttpClient.Builder()
            .connectTimeout(LlmConfig.DEFAULT_CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(LlmConfig.DEFAULT_READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .callTimeout(LlmConfig.DEFAULT_CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build()
    }

    single { RelayHostSelector(get()) }
    single { RelayCircuitBreaker(get()) }
    single { RelayRateLimiter(clock = get()) }
    single { ChatRequestCompatAdapter() }

    // Nothing is cached here. Each call rebuilds LlmConfig from the current settings and the
    // stored keys.
    single<LlmConfigProvider> {
        val repo = get<SettingsRepository>()
        object : LlmConfigProvider {
            override suspend fun getConfig(): LlmConfig {
                val settings = repo.getCurrentSettings()

                // 处理 API Key 解密异常，转换为用户友好的错误消息
                val allChannelApiKeys = try {
                    // Asks for a key for every channel id in the routing. Only a decryption
                    // failure is turned into AppError.Auth, with a message telling the user to
                    // reimport the configuration. Other exceptions pass through unchanged.
                    repo.getAllChannelApiKeys(settings.relayRouting.channels.map { it.id })
                } catch (e: SecretDecryptionException) {
                    throw AppError.Auth("配置已失效，请重新导入配置", e)
                }

                val effectiveApiKey = try {
                    // A missing key becomes an empty string rather than null.
                    repo.getLlmApiKey().orEmpty()
                } catch (e: SecretDecryptionException) {
                    throw AppError.Auth("配置已失效，请重新导入配置", e)
                }

                val routing = settings.relayRouting

                // Resolve effective base URL: explicit field first, then fallback to first relay host.
                val effectiveBaseUrl = settings.relayBaseUrl.ifBlank {
                    // For example, a blank relayBaseUrl with hosts [a, b] gives a. If both are
                    // empty, the result is an empty string.
                    routing.hosts.firstOrNull().orEmpty()
                }

                // Resolve effective mainModelId: explicit field first, then fall back to the first
                // enabled route in the active profile.
                val effectiveMainModelId = settings.mainModelId.ifBlank {
                    // Disabled routes are skipped. If the active profile has no enabled route, the
                    // model id is empty.
                    routing.activeProfile().routes
                        .firstOrNull { it.enabled }
                        ?.modelId
                        .orEmpty()
                }

                // Resolve effective ASR model: relayRouting field first, then fall back to
                // top-level settings field, then hardcoded default.
                val effectiveAsrModelId = routing.asrModelId.ifBlank {
                    // Fallback order: a blank routing value with a settings value of x gives x.
                    // Only when both are blank is the literal used.
                    settings.asrModelId.ifBlank { "qwen-audio-3.0-asr-flash" }
                }

                // Resolve effective TTS model/voice: relayRouting field first, then top-level settings
                // field, then hardcoded default.
                val effectiveTtsModelId = routing.ttsModelId.ifBlank {
                    settings.ttsModelId.ifBlank { "qwen-audio-3.0-tts-plus" }
                }
                val effectiveTtsVoice = routing.ttsVoice.ifBlank {
                    settings.ttsVoice.ifBlank { "longanhuan_v3.6" }
                }

                // Resolve effective image generation model from relay routing, settings, then defaults.
                val effectiveImageGenModelId = routing.imageGenModelId.ifBlank {
                    settings.imageGenModelId.ifBlank { "gpt-image-2.6-flare" }
                }

                // useDemoModel is always false from this provider.
                return LlmConfig(
                    baseUrl = effectiveBaseUrl,
                    apiKey  = effectiveApiKey,
                    defaultChatModel  = effectiveMainModelId,
                    asrModel   = effectiveAsrModelId,
                    ttsModel   = effectiveTtsModelId,
                    ttsVoice     = effectiveTtsVoice,
                    imageGenModel = effectiveImageGenModelId,
                    useDemoModel = false,
                    routing = routing,
                    channelApiKeys = allChannelApiKeys
                )
            }
        }
    }

    // TTS files go under cacheDir/tts, and this code does not create that directory. getOrNull
    // lets resolution succeed when no AppLogger is bound.
    single {
        OpenAiCompatClient(
            httpClient = get(llmHttpClientQualifier),
            configProvider = get(),
            dispatchers = get(),
            ttsOutputDir = File(androidContext().cacheDir, "tts"),
            json = get(llmJsonQualifier),
            logger = getOrNull()
        )
    }

    // Each positional get() is resolved by its constructor parameter's type, so parameters that
    // share a type receive the same instance.
    single { FailoverLlmClient(get(), get(), get(), get(), get(), get(), get(), get()) }

    // Consumers that ask for LlmClient get this router, with FailoverLlmClient as primary. The
    // demo client writes TTS output to the same cache directory.
    single<LlmClient> {
        val demoClient = VariantLlmSupport.createDemoClient(
            ttsOutputDir = File(androidContext().cacheDir, "tts")
        )
        RoutingLlmClient(
            configProvider = get(),
            primary = get<FailoverLlmClient>(),
            demoClient = demoClient
        )
    }

    single<WebSearchConfigProvider> {
        val repo = get<SettingsRepository>()
        object : WebSearchConfigProvider {
            override suspend fun getConfig(): WebSearchConfig {
                val settings = repo.getCurrentSettings()
                // When routing has no hosts, a non-blank relayBaseUrl becomes the only host.
                // Otherwise the list is empty.
                val effectiveSearchBaseUrls = settings.relayRouting.hosts.ifEmpty {
                    listOfNotNull(settings.relayBaseUrl.takeIf { it.isNotBlank() })
                }
                // runCatching turns any failure in the key lookups, decryption errors included,
                // into an empty key. The search key below is handled differently.
                val effectiveChannelApiKey = runCatching {
                    // The "grok" channel is asked only when the configured channel returns null. A
                    // blank non-null key skips that fallback and goes to the else branch.
                    val explicitGrokKey = repo.getChannelApiKey(
                        settings.relayRouting.webSearchChannelId
                    ) ?: repo.getChannelApiKey("grok")

                    when {
                        !explicitGrokKey.isNullOrBlank() -> explicitGrokKey
                        else -> {
                            // Origins that normalize to empty are dropped, and the set removes
                            // duplicates.
                            val searchHostOrigins = effectiveSearchBaseUrls.mapNotNull { baseUrl ->
                                val normalized = LlmConfig.normalizeHostOrigin(baseUrl)
                                normalized.takeIf { it.isNotEmpty() }
                            }.toSet()
                            // The main LLM key is reused for search only when the chat base URL
                            // normalizes to empty or to one of the search host origins.
                            val chatHostMatchesSearch = LlmConfig
                                .normalizeHostOrigin(settings.relayBaseUrl)
                                .let { normalizedLlmBase ->
                                    normalizedLlmBase.isEmpty() || normalizedLlmBase in searchHostOrigins
                                }
                            // The LLM key is reused only in that matching case. Otherwise the
                            // result is null, which becomes an empty grokApiKey.
                            if (chatHostMatchesSearch) repo.getLlmApiKey() else null
                        }
                    }
                }.getOrNull().orEmpty()
                // Unlike the channel key above, a decryption failure here stops getConfig with
                // AppError.Auth.
                val apiKey = try {
                    repo.getWebSearchApiKey().orEmpty()
                } catch (e: SecretDecryptionException) {
                    throw AppError.Auth("配置已失效，请重新导入配置", e)
                }
                // The search timeout comes from the relay routing timeouts, not from the HTTP
                // client's defaults.
                return WebSearchConfig(
                    providerType = settings.webSearchProvider,
                    relayHosts = effectiveSearchBaseUrls,
                    grokApiKey = effectiveChannelApiKey,
                    searchApiKey = apiKey,
                    timeoutMs = settings.relayRouting.timeouts.webSearchTimeoutMs,
                    useDemoModel = false
                )
            }
        }
    }

    // All three providers share the qualified HTTP client and Json. Their other arguments are
    // resolved by type.
    single { TavilyWebSearchProvider(get(llmHttpClientQualifier), get(), get(llmJsonQualifier)) }
    single { BochaWebSearchProvider(get(llmHttpClientQualifier), get(), get(llmJsonQualifier)) }
    single { SuiXiangGrokWebSearchProvider(get(llmHttpClientQualifier), get(), get(), get(), get(llmJsonQualifier)) }
    // A demo search provider is created once, when this singleton is first built.
    single<WebSearchProvider> {
        RoutingWebSearchProvider(
            configProvider = get(),
            tavilyProvider = get(),
            bochaProvider = get(),
            grokProvider = get(),
            demoProvider = VariantSearchSupport.createDemoSearchProvider()
        )
    }

    single {
        // The data directories are ensured only when the self-check service is first resolved.
        // Probe files go to cacheDir/relay_probe.
        val dataPaths = get<DataPaths>().ensureDirectories()
        RelaySelfCheckService(
            llmClient = get(),
            configProvider = get(),
            logsDir = dataPaths.logsDir,
            dispatchers = get(),
            clock = get(),
            tempProbeDir = File(androidContext().cacheDir, "relay_probe"),
            compatAdapter = get(),
            webSearchProvider = get()
        )
    }
    // Returns the existing RelaySelfCheckService singleton rather than building a second instance,
    // so state read through this interface is that service's own.
    single<RelayCapabilityStateSource> { get<RelaySelfCheckService>() }
}
