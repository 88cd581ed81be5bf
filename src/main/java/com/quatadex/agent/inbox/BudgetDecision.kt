/*
 * Either allowed, or exceeded with a reason and the next reset time in milliseconds.
 */
package com.quatadex.agent.inbox

sealed interface BudgetDecision {

    data object Allowed : BudgetDecision

    data class Exceeded(
        val reason: String,
        val nextResetAtMillis: Long,
    ) : BudgetDecision
}
