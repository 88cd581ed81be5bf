/*
 * Turns local documents into source items, either from a whole folder tree or from picked URIs.
 */
package com.quatadex.agent.inbox.saf

import android.net.Uri

interface LocalDocumentSource {
    suspend fun listTreeFiles(treeUri: Uri): List<LocalSourceItem>
    suspend fun resolvePickedUris(uris: List<Uri>): List<LocalSourceItem>
}
