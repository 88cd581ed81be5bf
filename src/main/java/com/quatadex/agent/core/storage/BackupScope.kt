/*
 * Serializable choice between two backup extents, FULL and CORE.
 */
package com.quatadex.agent.core.storage

import kotlinx.serialization.Serializable

@Serializable
enum class BackupScope {
    FULL,
    CORE
}
