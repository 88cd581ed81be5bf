/*
 * There are three outcomes of preparing an install: an installer intent, an unknown-sources
 * settings intent, or a message for the user.
 */
package com.quatadex.agent.update

import android.content.Intent

/** 页面层只需要一个明确的导航结果，由它负责把 Intent 交给 Context。 */
sealed interface InstallLaunchResult {
    data class ReadyToInstall(val intent: Intent) : InstallLaunchResult

    data class NeedsUnknownSourcesPermission(val settingsIntent: Intent) : InstallLaunchResult

    data class Error(val message: String) : InstallLaunchResult
}
