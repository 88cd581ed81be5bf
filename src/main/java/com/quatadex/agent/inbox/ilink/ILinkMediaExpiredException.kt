/*
 * Reports an expired media link as an AppError.Content, with a default Chinese message.
 */
package com.quatadex.agent.inbox.ilink

import com.quatadex.agent.core.common.AppError

class ILinkMediaExpiredException(
    message: String = "微信媒体链接已过期",
    cause: Throwable? = null,
) : AppError.Content(message, cause)
