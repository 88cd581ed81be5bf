/*
 * Holds optional secrets and one-shot admin password commands as a kotlinx-serializable value;
 * every property has a default, so any subset can be supplied.
 */
package com.quatadex.agent.core.security

import kotlinx.serialization.Serializable

/**
 * When decoding, any property missing from the input takes its declared default, so an empty
 * object yields no secrets and no reset request.
 */
@Serializable
data class ConfigSecrets(
    val llmApiKey: String? = null,
    val webSearchApiKey: String? = null,
    val ilinkBotToken: String? = null,
    val channelApiKeys: Map<String, String> = emptyMap(),
    /**
     * 一次性「修改密码」指令:字面密码明文。
     */
    val newAdminPassword: String? = null,
    /**
     * 一次性「重置密码」指令:true 表示请求重置管理员密码。默认 false。
     */
    val resetAdminPassword: Boolean = false,
    /**
     * 管理员密码哈希。
     */
    val adminPasswordHash: String? = null,
)
