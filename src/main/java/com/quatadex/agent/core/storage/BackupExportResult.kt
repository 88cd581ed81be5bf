/*
 * Groups a backup export's local zip file, its display path string and its manifest into one
 * immutable value.
 */
package com.quatadex.agent.core.storage

import java.io.File

data class BackupExportResult(
    val localZipFile: File,
    val publicDisplayPath: String,
    val manifest: BackupManifest,
)
