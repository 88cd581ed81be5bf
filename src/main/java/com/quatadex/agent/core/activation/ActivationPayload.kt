package com.quatadex.agent.core.activation

import kotlinx.serialization.Serializable

/**
 * The activation payload. Every field has a default so that absent fields decode to the
 * defaults below.
 */
@Serializable
data class ActivationPayload(
    val v: Int = CURRENT_VERSION,
    val id: String = "",
    val label: String = DEFAULT_LABEL,
    val quotaHint: String = DEFAULT_QUOTA_HINT,
    val expiresAtMillis: Long? = null,
    val hosts: List<String> = emptyList(),
    /** Key name → key string. */
    val keys: Map<String, String> = emptyMap(),
    val updateManifestUrl: String? = null,
    val dashboardUrl: String? = null,
) {
    companion object {
        /**
         * Also the default for v, so a payload without a version field decodes as version 1.
         */
        const val CURRENT_VERSION = 1
        /**
         * Used in place of label and quotaHint when those fields are absent.
         */
        const val DEFAULT_LABEL = "家人内测版"
        const val DEFAULT_QUOTA_HINT = "测试限额由开发者在中转站统一配置"
    }
}
