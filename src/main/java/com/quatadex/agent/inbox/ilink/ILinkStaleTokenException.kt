/*
 * Auth error for an expired connection, prompting a fresh scan-and-bind.
 */
package com.quatadex.agent.inbox.ilink

import com.quatadex.agent.core.common.AppError

class ILinkStaleTokenException(
    message: String = "微信连接已过期，请重新扫码绑定",
    cause: Throwable? = null,
) : AppError.Auth(message, cause)
