package com.quatadex.agent.inbox.saf

import android.net.Uri
import kotlinx.coroutines.flow.StateFlow

/**
 * SAF abstraction: the local import's progress, preparing a folder or picked files, importing them.
 */
interface SafFacade {
    val progress: StateFlow<ImportProgressState>

    suspend fun prepareTreeImport(treeUri: Uri): ImportPrepareResult

    suspend fun prepareUrisImport(uris: List<Uri>): ImportPrepareResult

    suspend fun importItems(items: List<LocalSourceItem>, clientId: Long?): ImportProgressState

    fun resetProgress()
}
