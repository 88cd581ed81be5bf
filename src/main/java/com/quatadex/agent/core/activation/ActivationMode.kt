/*
 * Lists the serializable activation modes, each with a display label; UNCONFIGURED is the default
 * mode in ActivationMetadata.
 */
package com.quatadex.agent.core.activation

import kotlinx.serialization.Serializable

@Serializable
enum class ActivationMode(val displayName: String) {
    UNCONFIGURED("未激活"),
    OFFLINE_CODE("离线测试激活"),
    CUSTOM_API("自定义 API"),
    ONLINE_ACCOUNT("在线账户"),
}
