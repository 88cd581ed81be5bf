package com.quatadex.agent.llm

import com.quatadex.agent.core.settings.RelayRoutingConfig
import java.net.URI
import java.util.Locale

data class LlmConfig(
    val baseUrl: String = "",
    val apiKey: String = "",
    val defaultChatModel: String = "",
    val asrModel: String = DEFAULT_ASR_MODEL,
    val ttsModel: String = DEFAULT_TTS_MODEL,
    val ttsVoice: String = DEFAULT_TTS_VOICE,
    val imageGenModel: String = DEFAULT_IMAGE_GEN_MODEL,
    val useDemoModel: Boolean = false,
    val connectTimeoutSeconds: Long = DEFAULT_CONNECT_TIMEOUT_SECONDS,
    val readTimeoutSeconds: Long = DEFAULT_READ_TIMEOUT_SECONDS,
    val callTimeoutSeconds: Long = DEFAULT_CALL_TIMEOUT_SECONDS,
    val routing: RelayRoutingConfig = RelayRoutingConfig.suiXiangStandardPreset(),
    val channelApiKeys: Map<String, String> = emptyMap(),
) {
    /**
     * 解析指定 channelId 的有效 API Key。
     *
     * - channel-specific key 永远优先。
     * - 没有 channel-specific key 时回退到全渠道 [apiKey]；非 legacy 渠道仅当 [baseUrl] 的 origin
     *   落在该渠道允许的 origin 集合内（或集合为空、baseUrl 无法解析）时回退，否则返回空串。
     */
    fun resolveChannelApiKey(channelId: String, targetHost: String = ""): String {
        // A channel key that is blank after trimming counts as absent and falls through to the
        // shared key.
        val override = channelApiKeys[channelId]?.trim().orEmpty()
        if (override.isNotEmpty()) return override
        val fallback = apiKey.trim()
        // With no shared key there is nothing to fall back to, so origin checks are skipped.
        if (fallback.isEmpty()) return ""
        if (channelId == "legacy") {
            return fallback
        }
        // An empty origin means baseUrl is blank or unparseable, and in that case the shared key
        // is returned without any origin check.
        val baseOrigin = normalizeHostOrigin(baseUrl)
        if (baseOrigin.isEmpty()) {
            return fallback
        }
        // 允许的 origin：优先取 targetHost，其次渠道 customBaseUrls，最后 routing.hosts。
        val allowed = LinkedHashSet<String>()
        // When targetHost normalizes to a non-empty origin, it alone forms the allowed set, and
        // the channel URLs and routing hosts are never consulted.
        normalizeHostOrigin(targetHost).takeIf { it.isNotEmpty() }?.let(allowed::add)
        if (allowed.isEmpty()) {
            routing.channelById(channelId)?.let { channel ->
                allowed += channel.customBaseUrls
                    .mapNotNull { normalizeHostOrigin(it).takeIf(String::isNotEmpty) }
            }
            if (allowed.isEmpty()) {
                allowed += routing.hosts
                    .mapNotNull { normalizeHostOrigin(it).takeIf(String::isNotEmpty) }
            }
        }
        // An allowed set that stays empty after all three sources means no restriction is known,
        // so the shared key is returned.
        if (allowed.isEmpty() || baseOrigin in allowed) {
            return fallback
        }
        return ""
    }

    companion object {
        const val DEFAULT_ASR_MODEL = "qwen-audio-3.0-asr-flash"
        const val DEFAULT_TTS_MODEL = "qwen-audio-3.0-tts-plus"
        const val DEFAULT_TTS_VOICE = "longanhuan_v3.6"
        const val DEFAULT_IMAGE_GEN_MODEL = "gpt-image-2.6-flare"
        const val DEFAULT_CONNECT_TIMEOUT_SECONDS = 6L
        const val DEFAULT_READ_TIMEOUT_SECONDS = 120L
        const val DEFAULT_CALL_TIMEOUT_SECONDS = 180L

        /**
         * Returns an empty string for blank input, input without scheme or host, or text the URI
         * constructor rejects. Each of these makes the caller treat the origin as unknown.
         */
        fun normalizeHostOrigin(rawUrl: String): String {
            val trimmed = rawUrl.trim()
            if (trimmed.isEmpty()) return ""
            return runCatching {
                val uri = URI(trimmed)
                val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return ""
                val host = uri.host?.lowercase(Locale.ROOT) ?: return ""
                // URI.port is -1 when no port is written, which the first branch below maps to no
                // port segment.
                val port = uri.port
                // Example: scheme https with port 443 gives no segment, while http with port 8080
                // gives ":8080". The result is that an explicit default port and an omitted port
                // produce the same origin.
                val portSegment = when {
                    port <= 0 -> ""
                    scheme == "https" && port == 443 -> ""
                    scheme == "http" && port == 80 -> ""
                    else -> ":$port"
                }
                "$scheme://$host$portSegment"
            }.getOrDefault("")
        }
    }
}
