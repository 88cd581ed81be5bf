/*
 * Holds a serializable relay setup: the host list, the channel definitions, per-tier chat route
 * profiles, the channel and model choices for speech recognition, speech synthesis, web search and
 * image generation, and the timeouts. Every constructor parameter defaults to a companion-object
 * value, so a bare RelayRoutingConfig() gets the same values that suiXiangStandardPreset() passes
 * explicitly. Callers get the chat route order through activeProfile(). It falls back from the
 * active tier to STANDARD, and then to a newly built default profile, so it never returns null.
 * Channel references are resolved by id through channelById(), which returns null when no entry
 * matches.
 */
package com.quatadex.agent.core.settings

import kotlinx.serialization.Serializable

/**
 * 多模型中继路由配置
 *
 * - 持有中继域名 host 列表
 * - 持有渠道定义（默认内置 5 个渠道）
 * - 持有各档位的路由配置（默认 Standard：miner→gpt_pro→qwen）
 * - 持有 ASR/TTS、联网搜索、生图的渠道与模型设置，以及超时配置
 */
@Serializable
data class RelayRoutingConfig(
    val hosts: List<String> = DEFAULT_DOMESTIC_HOSTS,
    val channels: List<RelayChannelConfig> = defaultChannels(),
    val activeTier: ModelTier = ModelTier.STANDARD,
    val tierProfiles: Map<ModelTier, ModelTierProfile> = mapOf(
        ModelTier.STANDARD to defaultStandardProfile()
    ),
    val asrChannelId: String = CHANNEL_QWEN,
    val asrModelId: String = DEFAULT_ASR_MODEL,
    val ttsChannelId: String = CHANNEL_QWEN,
    val ttsModelId: String = DEFAULT_TTS_MODEL,
    val ttsVoice: String = DEFAULT_QWEN_TTS_VOICE,
    val webSearchChannelId: String = CHANNEL_GROK,
    val imageGenChannelId: String = CHANNEL_GPT_IMAGE,
    val imageGenModelId: String = DEFAULT_IMAGE_GEN_MODEL,
    val imageGenComplexity: String = DEFAULT_IMAGE_GEN_COMPLEXITY,
    val imageGenSize: String = DEFAULT_IMAGE_GEN_SIZE,
    val timeouts: RelayTimeoutsConfig = RelayTimeoutsConfig()
) {
    /** 当前激活档位的配置（缺失时依次退回 Standard 档配置与内置默认配置）*/
    fun activeProfile(): ModelTierProfile =
        tierProfiles[activeTier] ?: tierProfiles[ModelTier.STANDARD] ?: defaultStandardProfile()

    /** 按 ID 查找渠道，找不到时返回 null */
    fun channelById(id: String): RelayChannelConfig? = channels.firstOrNull { it.id == id }

    /**
     * These companion members supply the defaults for the constructor parameters. The functions
     * build new lists on each call, while the val lists are single shared instances.
     */
    companion object {
        // 默认的两个中继域名
        val DEFAULT_DOMESTIC_HOSTS: List<String> = listOf(
            "https://www.relay-primary.example",
            "https://www.relay-backup.example"
        )

        /**
         * These ids are the keys that channelById() compares against ChatModelRoute.channelId and
         * the asr, tts, webSearch and imageGen channel id fields, using exact string equality.
         * Renaming one here changes only the defaults; a stored config keeps whatever strings it
         * was saved with.
         */
        const val CHANNEL_MINER     = "miner"
        const val CHANNEL_GPT_PRO   = "gpt_pro"
        const val CHANNEL_QWEN      = "qwen"
        const val CHANNEL_GROK      = "grok"
        const val CHANNEL_GPT_IMAGE = "gpt_image"

        /**
         * Both speech defaults point at CHANNEL_QWEN, so the ASR and TTS models are expected on
         * that same channel.
         */
        const val DEFAULT_ASR_MODEL = "qwen-audio-3.0-asr-flash"
        const val DEFAULT_TTS_MODEL = "qwen-audio-3.0-tts-plus"

        /**
         * The image model, complexity and size are stored as free strings with no validation here.
         * For example, "1024x1024" is kept exactly as written and passed along as is.
         */
        const val DEFAULT_IMAGE_GEN_MODEL = "gpt-image-2.6-flare"
        const val DEFAULT_IMAGE_GEN_COMPLEXITY = "medium"
        const val DEFAULT_IMAGE_GEN_SIZE = "1024x1024"

        // Qwen TTS 默认音色
        const val DEFAULT_QWEN_TTS_VOICE = "longanhuan_v3.6"

        // Qwen TTS 预置音色列表
        val QWEN_TTS_VOICES: List<String> = listOf(
            "longanhuan_v3.6",
            "longanlingxin",
            "longanlufeng",
            "longanxiaoxin"
        )

        /** 内置的 5 个渠道预设 */
        fun defaultChannels(): List<RelayChannelConfig> = listOf(
            RelayChannelConfig(CHANNEL_MINER,     "矿老板渠道", "国模（矿老板）分组 · 多模态主备顺位 1"),
            RelayChannelConfig(CHANNEL_GPT_PRO,   "GPT Pro 渠道", "gpt pro渠道 分组 · 多模态主备顺位 2"),
            RelayChannelConfig(CHANNEL_QWEN,      "阿里千问", "阿里千问 分组 · 主备顺位 3 + ASR/TTS 语音"),
            RelayChannelConfig(CHANNEL_GROK,      "Grok 联网", "grok 分组 · 独立联网搜索 (/v1/web_search)"),
            RelayChannelConfig(CHANNEL_GPT_IMAGE, "GPT 生图专用", "GPT生图专用分组 · 异步文生图与现场改图")
        )

        /**
         * Standard 档默认路由：miner(mimo) → gpt_pro(terra) → qwen(flash)，思考等级 low
         */
        fun defaultStandardProfile() = ModelTierProfile(
            tier = ModelTier.STANDARD,
            reasoningEffort = "low",
            routes = listOf(
                ChatModelRoute(
                    id = "route_miner_mimo",
                    channelId = CHANNEL_MINER,
                    modelId = "mimo-v2.6-flash"
                ),
                ChatModelRoute(
                    id = "route_gpt_terra",
                    channelId = CHANNEL_GPT_PRO,
                    modelId = "gpt-6.1-terra"
                ),
                ChatModelRoute(
                    id = "route_qwen_flash",
                    channelId = CHANNEL_QWEN,
                    modelId = "qwen3.8-flash"
                )
            )
        )

        /** 标准中继配置的一键预设 */
        fun suiXiangStandardPreset(): RelayRoutingConfig = RelayRoutingConfig(
            hosts = DEFAULT_DOMESTIC_HOSTS,
            channels = defaultChannels(),
            activeTier = ModelTier.STANDARD,
            tierProfiles = mapOf(ModelTier.STANDARD to defaultStandardProfile()),
            asrChannelId = CHANNEL_QWEN,
            asrModelId = DEFAULT_ASR_MODEL,
            ttsChannelId = CHANNEL_QWEN,
            ttsModelId = DEFAULT_TTS_MODEL,
            ttsVoice = DEFAULT_QWEN_TTS_VOICE,
            webSearchChannelId = CHANNEL_GROK,
            imageGenChannelId = CHANNEL_GPT_IMAGE,
            imageGenModelId = DEFAULT_IMAGE_GEN_MODEL,
            imageGenComplexity = DEFAULT_IMAGE_GEN_COMPLEXITY,
            imageGenSize = DEFAULT_IMAGE_GEN_SIZE,
            timeouts = RelayTimeoutsConfig()
        )
    }
}
