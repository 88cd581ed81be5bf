/*
 * Reports empty, malformed or unsupported-version config JSON as an AppError.Content, with an
 * optional cause.
 */
package com.quatadex.agent.core.security

import com.quatadex.agent.core.common.AppError

class ConfigCryptoException(
    message: String = DEFAULT_MESSAGE,
    cause: Throwable? = null,
) : AppError.Content(message, cause) {
    companion object {
        const val DEFAULT_MESSAGE = "配置 JSON 格式无效或版本不受支持"
    }
}
