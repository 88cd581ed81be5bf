package com.quatadex.agent.inbox

/**
 * State of an [InboxSource], mirrored into the UI and the foreground notification.
 */
sealed interface SourceStatus {
    data object Idle : SourceStatus

    data object Running : SourceStatus

    data class Error(val message: String) : SourceStatus

    data class Expired(val message: String) : SourceStatus
}
