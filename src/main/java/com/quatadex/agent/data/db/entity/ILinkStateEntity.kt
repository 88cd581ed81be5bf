/*
 * Persists the update buffer, session state and last successful poll time in table ilink_state.
 */
package com.quatadex.agent.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "ilink_state")
data class ILinkStateEntity(
    @PrimaryKey val id: Int = SINGLETON_ID,
    val getUpdatesBuf: String = "",
    val sessionState: String = "unbound",
    val lastPollOkAt: Long? = null,
) {
    companion object {
        /**
         * Used as the id default, so every instance built with defaults maps to the same single
         * row.
         */
        const val SINGLETON_ID = 1
    }
}
