package com.quatadex.agent.core.security

/**
 * 约定的密钥名常量，供 [SecretStore] 按键名读写。
 */
object SecretKeys {
    /** LLM API 密钥。 */
    const val LLM_API_KEY: String = "llm_api_key"

    /** 联网搜索 API 密钥。 */
    const val WEB_SEARCH_API_KEY: String = "web_search_api_key"

    /** iLink Bot Token。 */
    const val ILINK_BOT_TOKEN: String = "ilink_bot_token"

    /** 渠道 API Key 的密钥名。 */
    fun channelApiKey(channelId: String): String = "channel_api_key_${channelId.trim().lowercase()}"

    /** iLink 媒体凭证的密钥名。 */
    fun mediaCredentialKey(refId: String): String = "ilink_media_cred_" + refId.trim()
}
