package com.quatadex.agent.ui.inbox

/** Why the WeChat login entry can't be used right now. */
sealed interface WeChatLoginEntryIssue {
    data class BackendUnreachable(val detail: String?) : WeChatLoginEntryIssue
}

/** Connection state as the bind screen renders it. */
enum class WeChatRenderedConnectionState { Disconnected, Connected }
