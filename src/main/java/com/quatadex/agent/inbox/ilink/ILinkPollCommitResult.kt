/*
 * There are three outcomes: Success carries the inserted row ids and the next sync buffer,
 * ApiError keeps nullable ret, errcode and errmsg, and SessionExpired requires an errcode.
 */
package com.quatadex.agent.inbox.ilink

/**
 * Result of persisting a poll round.
 */
sealed interface ILinkPollCommitResult {
    data class Success(
        val insertedRowIds: List<Long>,
        val nextSyncBuf: String,
    ) : ILinkPollCommitResult

    data class ApiError(
        val ret: Int?,
        val errcode: Int?,
        val errmsg: String?,
    ) : ILinkPollCommitResult

    data class SessionExpired(
        val errcode: Int,
        val errmsg: String?,
    ) : ILinkPollCommitResult
}
