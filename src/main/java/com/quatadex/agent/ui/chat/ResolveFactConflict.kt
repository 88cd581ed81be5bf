/*
 * Applies the user's accept or keep choice to a fact conflict through the repository. It then
 * reports the commit result as a toast on the view model's event flow.
 */
package com.quatadex.agent.ui.chat

import com.quatadex.agent.memory.FactRepository
import com.quatadex.agent.memory.MemoryCommitResult

internal suspend fun resolveFactConflict(
    repo: FactRepository,
    conflictId: Long,
    accept: Boolean,
    model: ChatViewModel,
) {
    // Runs inside the caller's coroutine, so the toast is emitted only after the repository call
    // returns.
    val result = repo.resolveConflict(conflictId, accept)
    when (result) {
        is MemoryCommitResult.Applied -> model._events.emit(
            ChatUiEvent.ShowToast(
                if (accept) "已采用新值并更新客户档案" else "已保留原确认硬事实",
            ),
        )

        is MemoryCommitResult.Rejected -> model._events.emit(
            ChatUiEvent.ShowToast("处理失败：${result.reason}"),
        )

        is MemoryCommitResult.Conflict -> model._events.emit(
            ChatUiEvent.ShowToast("版本冲突：${result.reason}"),
        )

        is MemoryCommitResult.NoOp -> model._events.emit(
            ChatUiEvent.ShowToast(result.reason),
        )

        is MemoryCommitResult.FactConflictCreated -> Unit
    }
}
