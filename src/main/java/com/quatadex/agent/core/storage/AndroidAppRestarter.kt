/*
 * Restarts the app by starting its launch activity in a cleared new task, then exiting the
 * process.
 */
package com.quatadex.agent.core.storage

import android.content.Context
import android.content.Intent

class AndroidAppRestarter(private val context: Context) : AppRestarter {
    override fun restartApp() {
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        if (launchIntent != null) {
            context.startActivity(launchIntent)
        }

        // This runs even when no launch intent was found, and then the process exits without
        // relaunching.
        Runtime.getRuntime().exit(0)
    }
}
