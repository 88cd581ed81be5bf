/*
 * Display fields for one failed inbox item, including its attempts and last error class.
 */
package com.quatadex.agent.ui.admin

data class AdminFailedInboxItemUi(
    val id: Long,
    val sessionId: String,
    val msgType: String,
    val lastErrorClass: String,
    val attempts: Int,
    val preview: String,
)
