package com.quatadex.agent.llm

/**
 * 图片任务已在服务端创建（拿到 taskId）后出现的错误。
 */
class AsyncImagePostSubmitException(
    val taskId: String,
    val causeError: Throwable,
) : RuntimeException(causeError.message, causeError)
