/*
 * Forwards every state downstream and completes the deferred result with the first state that is
 * not Downloading.
 */
package com.quatadex.agent.update

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.FlowCollector

// 把进度状态透传给 UI，同时在非下载中状态时完成结果等待方。
internal class ResultCollector(
    private val result: CompletableDeferred<ApkDownloadState>,
    private val emit: FlowCollector<ApkDownloadState>
) : FlowCollector<ApkDownloadState> {
    override suspend fun emit(value: ApkDownloadState) {
        if (value !is ApkDownloadState.Downloading) {
            // A second call has no effect, because complete returns false once the deferred is
            // done.
            result.complete(value)
        }
        emit.emit(value)
    }
}
