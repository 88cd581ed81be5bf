/*
 * Reports a wrong passphrase or a corrupt or invalid encrypted payload as an AppError.Auth, with
 * an optional cause.
 */
package com.quatadex.agent.core.security

import com.quatadex.agent.core.common.AppError

class ConfigDecryptionException(
    message: String = DEFAULT_MESSAGE,
    cause: Throwable? = null,
) : AppError.Auth(message, cause) {
    companion object {
        const val DEFAULT_MESSAGE = "配置口令错误或配置已损坏"
    }
}
