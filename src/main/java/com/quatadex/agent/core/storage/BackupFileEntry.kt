/*
 * Describes one backed-up file by path, size and sha256 string, and is serializable through
 * kotlinx.serialization.
 */
package com.quatadex.agent.core.storage

import kotlinx.serialization.Serializable

@Serializable
data class BackupFileEntry(
    val path: String,
    val size: Long,
    val sha256: String,
)
