package com.quatadex.agent.core.security

sealed interface AdminChangePasswordResult {
    data object Success : AdminChangePasswordResult
    data object BlankNewPassword : AdminChangePasswordResult
    /** The current password was not accepted; [reason] says why. */
    data class AuthFailed(val reason: AdminVerifyResult) : AdminChangePasswordResult
}
