/*
 * Auth-category error raised when a stored secret is corrupt or cannot be decrypted. Its default
 * message tells the user to re-import the configuration.
 */
package com.quatadex.agent.core.security

import com.quatadex.agent.core.common.AppError

/**
 * 密钥损坏/不可解密时抛出。
 */
class SecretDecryptionException(
    message: String = DEFAULT_MESSAGE,
    cause: Throwable? = null,
) : AppError.Auth(message, cause) {
    companion object {
        const val DEFAULT_MESSAGE: String = "配置已失效，请重新导入配置"
    }
}
