/*
 * Outcomes of checking the admin password. A failure reports attempts left, and a lockout reports
 * its remaining time and end.
 */
package com.quatadex.agent.core.security

sealed interface AdminVerifyResult {
    data object Success : AdminVerifyResult
    data object NotConfigured : AdminVerifyResult
    data class InvalidPassword(val remainingAttempts: Int) : AdminVerifyResult
    data class Locked(val remainingMillis: Long, val lockedUntilMillis: Long) : AdminVerifyResult
}
