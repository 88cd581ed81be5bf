/*
 * Suspending contract that builds an Android Intent for a caller to share.
 */
package com.quatadex.agent.ui.settings

import android.content.Intent

interface DiagnosticsShareHelper {
    suspend fun createShareIntent(): Intent
}
