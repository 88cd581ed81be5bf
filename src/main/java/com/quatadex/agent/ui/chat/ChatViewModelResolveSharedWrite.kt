/*
 * Asks the KbRepository to approve or reject a pending shared write, then shows the outcome as a
 * toast: the written path, a denial reason, or a fixed retry message when the call throws.
 */
package com.quatadex.agent.ui.chat

import com.quatadex.agent.kb.KbRepository
import com.quatadex.agent.kb.KbWriteResult
import java.util.concurrent.CancellationException

internal suspend fun ChatViewModel.resolveSharedWrite(
    repository: KbRepository,
    id: String,
    tid: Long,
    approve: Boolean,
) {
    val message = try {
        when (val result = repository.resolveSharedWrite(id, tid, approve)) {
            is KbWriteResult.Success -> "已写入 ${result.relativePath}"
            is KbWriteResult.Denied -> result.reason
            is KbWriteResult.NeedsConfirmation -> result.reason
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops instead of showing the failure
        // toast.
        throw e
    } catch (_: Exception) {
        "保存失败，请重新发起写入"
    }
    _events.emit(ChatUiEvent.ShowToast(message))
}
