/*
 * Outcomes of setting the first admin password.
 */
package com.quatadex.agent.core.security

sealed interface AdminSetupResult {
    data object Success : AdminSetupResult
    data object BlankPassword : AdminSetupResult
    data object AlreadyConfigured : AdminSetupResult
}
