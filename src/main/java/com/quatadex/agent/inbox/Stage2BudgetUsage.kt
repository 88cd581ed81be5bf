/*
 * Holds the vision images and tokens used on one date.
 */
package com.quatadex.agent.inbox

data class Stage2BudgetUsage(
    val date: String,
    val visionImagesUsed: Int,
    val tokensUsed: Long,
)
