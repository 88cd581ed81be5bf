/*
 * Lists documents from Android's Storage Access Framework, either by walking a granted document
 * tree or by describing individually picked URIs, and turns each into a LocalSourceItem whose
 * stream is opened lazily through the content resolver. Tree listing first asks for a persistable
 * read grant, then recursively queries child documents, descending into directories and collecting
 * files into one result list shared across the recursion. Picked URIs get their name and size from
 * an OpenableColumns query. In both paths a size of -1 means the provider reported none.
 */
package com.quatadex.agent.inbox.saf

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.OpenableColumns

/**
 * Android SAF DocumentsContract implementation.
 *
 * - [listTreeFiles]: DFS walk limited by MAX_TREE_DEPTH.
 *   Depth/cycle guard: per-walk visitedIds LinkedHashSet prevents cycle re-visits
 *   even when depth limit is not reached.
 * - [resolvePickedUris]: for each picked URI use lastPathSegment as fallback name;
 *   query _display_name / _size from the URI itself.
 */
class AndroidLocalDocumentSource(
    private val context: Context,
) : LocalDocumentSource {

    override suspend fun listTreeFiles(treeUri: Uri): List<LocalSourceItem> {
        // A failure to persist the grant is ignored, so listing still goes ahead with whatever
        // access the caller currently holds.
        runCatching {
            context.contentResolver.takePersistableUriPermission(
                treeUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
        }

        val rootDocId = DocumentsContract.getTreeDocumentId(treeUri)
        val result = mutableListOf<LocalSourceItem>()
        val visitedIds = mutableSetOf<String>()
        // The `!!` throws if the tree URI yields a null document id instead of starting an empty
        // walk.
        walkTree(treeUri, rootDocId!!, 0, visitedIds, result)
        return result
    }

    override suspend fun resolvePickedUris(uris: List<Uri>): List<LocalSourceItem> {
        val cr = context.contentResolver
        return uris.map { uri ->
            var name = uri.lastPathSegment?.substringAfterLast('/') ?: "unknown"
            var size = -1L
            // A failing query is swallowed, which leaves the fallback name and a size of -1.
            runCatching {
                cr.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
                    ?.use { c ->
                        if (c.moveToFirst()) {
                            val ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                            val si = c.getColumnIndex(OpenableColumns.SIZE)
                            if (ni >= 0 && !c.isNull(ni)) name = c.getString(ni)
                            if (si >= 0 && !c.isNull(si)) size = c.getLong(si)
                        }
                    }
            }
            // A failing getType is also swallowed, and the item then has a null MIME type.
            val mime = runCatching { cr.getType(uri) }.getOrNull()
            LocalSourceItem(
                id = uri.toString(),
                displayName = name,
                mimeType = mime,
                sizeBytes = size,
                openStream = { cr.openInputStream(uri) },
            )
        }
    }

    private fun walkTree(
        treeUri: Uri,
        parentDocId: String,
        depth: Int,
        visitedIds: MutableSet<String>,
        results: MutableList<LocalSourceItem>,
    ) {
        // The root is at depth 0, so directories down to depth 16 are still queried, which is 17
        // levels in all.
        if (depth > MAX_TREE_DEPTH) return
        if (!visitedIds.add(parentDocId)) return
        val cr = context.contentResolver
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, parentDocId)
        cr.query(
            childrenUri,
            arrayOf(
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_SIZE,
            ),
            null, null, null,
        )?.use { cursor ->
            val idCol   = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID)
            val nameCol = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME)
            val mimeCol = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE)
            val sizeCol = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_SIZE)
            while (cursor.moveToNext()) {
                // Without an id column no row can be addressed, so every row is skipped and that
                // directory contributes nothing.
                if (idCol < 0) continue
                val childDocId = cursor.getString(idCol)
                // A missing display name falls back to the raw document id.
                val name = if (nameCol >= 0 && !cursor.isNull(nameCol)) cursor.getString(nameCol) else childDocId
                val mime = if (mimeCol >= 0 && !cursor.isNull(mimeCol)) cursor.getString(mimeCol) else null
                val size = if (sizeCol >= 0 && !cursor.isNull(sizeCol)) cursor.getLong(sizeCol) else -1L
                if (mime == DocumentsContract.Document.MIME_TYPE_DIR) {
                    // The recursion runs while the parent cursor is still open, so the number of
                    // open cursors grows with depth.
                    walkTree(treeUri, childDocId, depth + 1, visitedIds, results)
                } else {
                    val docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, childDocId)
                    // The stream lambda captures the resolver and the document URI, so nothing is
                    // opened until a consumer invokes it, and openInputStream may return null.
                    results += LocalSourceItem(
                        id = docUri.toString(),
                        displayName = name,
                        mimeType = mime,
                        sizeBytes = size,
                        openStream = { cr.openInputStream(docUri) },
                    )
                }
            }
        }
    }

    companion object {
        /** Android DocumentsContract tree max depth. */
        private const val MAX_TREE_DEPTH = 16
    }
}
