package com.quatadex.agent.core.security

/**
 * What the admin dialog shows about the password: set or not, failures and the lockout left.
 */
data class AdminAuthState(
    val isConfigured: Boolean,
    val failedAttempts: Int,
    val isLocked: Boolean,
    val lockoutRemainingMillis: Long,
)
