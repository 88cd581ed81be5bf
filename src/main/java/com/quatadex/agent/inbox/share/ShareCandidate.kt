/*
 * Carries one shared item: name, message type, text or media path, hex hash, optional URI and MIME
 * type.
 */
package com.quatadex.agent.inbox.share

import android.net.Uri

data class ShareCandidate(
    val displayName: String,
    val msgType: String,
    val textContent: String?,
    val mediaPath: String?,
    val sha256Hex: String,
    val pendingUri: Uri? = null,
    val mimeType: String? = null,
)
