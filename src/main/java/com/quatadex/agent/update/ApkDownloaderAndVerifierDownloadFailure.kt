/*
 * Maps a download or verification throwable to a flow outcome: ordinary exceptions become one
 * generic Failed state, while cancellations and Errors are rethrown.
 */
package com.quatadex.agent.update

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

// 把下载或校验中的普通异常转换为失败状态，取消和非 Exception 错误继续抛出。
internal suspend fun FlowCollector<ApkDownloadState>.emitDownloadFailure(exception: Throwable) {
    when (exception) {
        is CancellationException -> throw exception
        is Exception -> emit(ApkDownloadState.Failed("下载或校验安装包失败，请检查网络和存储空间后重试。"))
        else -> throw exception
    }
}
